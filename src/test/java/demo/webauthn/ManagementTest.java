/*
 * Exercises the management endpoints for a signed-up company. Owner calls carry the session token
 * in the Authorization header, while end-user registration and login carry an issued key in the
 * apikey header. Each test starts from a fresh owner made by the ApiTest helpers, so tests share
 * no relying party. They cover reading and patching the relying party, key replacement, suspending
 * users, renaming keys and deleting the relying party. They also check that sessions are
 * validated, that other companies' relying parties are refused, and that malformed package names
 * and user states are rejected.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mongodb.client.model.Filters;

import demo.webauthn.data.JWTToken;

import javax.validation.Validation;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ManagementTest extends ApiTest {
	/**
	 * One origin is used both to create the owner's relying party and for each
	 * SoftwareAuthenticator, so the origin in the client data matches the one stored for the
	 * relying party.
	 */
	private static final String SITE = "https://shop.example.com";

	/**
	 * Callers chain further put calls onto the result; JSONObject.put changes and returns the same
	 * object, so each call to rp gives a fresh body.
	 */
	private static JSONObject rp(String rpId) {
		return new JSONObject().put("rpId", rpId);
	}

	/**
	 * Each PATCH issues a new key for the owner's relying party, and the test below shows that it
	 * also retires the key issued before it.
	 */
	private static String apikey(JSONObject owner) throws Exception {
		return ok(call("PATCH", "operation/apikey", rp(owner.getString("rpId")), "Authorization", owner.getString("session"))).getString("apikey");
	}

	@Test
	void readAndConfigureTheRelyingParty() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String session = owner.getString("session");
		JSONObject rp = ok(call("GET", "configuration/rp?rpId=" + owner.getString("rpId"), null, "Authorization", session));
		assertEquals("Acme", rp.getString("name"));
		assertEquals(SITE, rp.getString("origin"));
		// Maps an Android package name to its list of signing certificate fingerprints, the shape
		// that the refusal test further down breaks on purpose.
		JSONObject packageNames = new JSONObject().put("com.example.app", new JSONArray().put("AB:CD:01:23"));
		JSONObject patched = ok(call("PATCH", "configuration/rp", rp(owner.getString("rpId")).put("name", "Acme Shop").put("packageNames", packageNames),
				"Authorization", session));
		assertEquals("Acme Shop", patched.getString("name"));
		assertEquals(owner.getString("rpId"), patched.getString("rpId"));
		// The server answers the stored map as a JSON string, so it is compared with the sent
		// object's text; with a single entry, key order cannot differ.
		assertEquals(packageNames.toString(), patched.getString("allowedPackageNames"));
	}

	@Test
	void anApiKeyServesItsRelyingPartyUntilReplaced() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String apikey = apikey(owner);
		String email = newEmail();
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(SITE);
		JSONObject user = register(authenticator, email, "apikey", apikey);
		// The user document records the relying party of the key it was registered with, showing
		// that the apikey alone selects the relying party.
		assertEquals(owner.getString("rpId"), storage.users.find(Filters.eq("id", user.getString("uid"))).first().getString("rpId"));
		assertEquals(user.getString("uid"), ok(login(authenticator, email, "apikey", apikey)).getString("uid"));
		String replacement = apikey(owner);
		// A replaced key answers 1001 error_apikey_expired, while a key whose relying party is
		// gone answers 1000 error_apikey_mismatch (see deleteTheRelyingParty).
		assertError(call("POST", "assertion/options", new JSONObject(), "apikey", apikey), 401, 1001, "error_apikey_expired");
		ok(login(authenticator, email, "apikey", replacement));
	}

	@Test
	void suspendAndResumeAUser() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String apikey = apikey(owner);
		String email = newEmail();
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(SITE);
		String uid = register(authenticator, email, "apikey", apikey).getString("uid");
		JSONObject state = rp(owner.getString("rpId")).put("uid", uid).put("userState", 1);
		ok(call("PATCH", "registeredUsers/state", state, "Authorization", owner.getString("session")));
		// A suspended user is already stopped when asking for login options, before any signature
		// is checked.
		assertError(call("POST", "assertion/options", new JSONObject().put("email", encode(email)), "apikey", apikey), 400, 2000, "error_user_suspend");
		ok(call("PATCH", "registeredUsers/state", state.put("userState", 0), "Authorization", owner.getString("session")));
		ok(login(authenticator, email, "apikey", apikey));
		// Each of the two state changes adds one history document for the uid.
		assertEquals(2, storage.ustatehistory.countDocuments(Filters.eq("uid", uid)));
	}

	@Test
	void listAndRenameKeys() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String session = owner.getString("session");
		String uid = owner.getString("uid");
		// The owner's credential is the one made when loggedInOwner registered, and first() takes
		// the first credential found for that uid.
		String credentialId = storage.credentials.find(Filters.eq("uid", uid)).first().getString("id");
		ok(call("PATCH", "attestation/rename", new JSONObject().put("credentialId", credentialId).put("friendlyName", "Blue key"), "Authorization", session));
		JSONObject customer = ok(call("GET", "registeredUsers/customer/" + uid, null, "Authorization", session));
		assertEquals(owner.getString("email"), customer.getString("name"));
		JSONObject key = customer.getJSONArray("keys").getJSONObject(0);
		assertEquals(credentialId, key.getString("id"));
		assertEquals("Blue key", key.getString("name"));
		// A second owner on the same site belongs to a separate company. Renaming the first
		// owner's key is answered as a missing key (400/1002), while reading that customer is
		// refused as forbidden (403).
		JSONObject other = loggedInOwner(SITE);
		assertError(call("PATCH", "attestation/rename", new JSONObject().put("credentialId", credentialId).put("friendlyName", "Mine"),
				"Authorization", other.getString("session")), 400, 1002, "error_key_not_exist");
		assertError(call("GET", "registeredUsers/customer/" + uid, null, "Authorization", other.getString("session")), 403, 1000, "error_access_mismatch");
	}

	@Test
	void deleteTheRelyingParty() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String apikey = apikey(owner);
		ok(call("DELETE", "operation/rp", rp(owner.getString("rpId")), "Authorization", owner.getString("session")));
		// The relying party document's _id is the rpId string itself.
		assertNull(storage.relyingparty.find(Filters.eq("_id", owner.getString("rpId"))).first());
		assertError(call("POST", "assertion/options", new JSONObject(), "apikey", apikey), 401, 1000, "error_apikey_mismatch");
	}

	@Test
	void aValidSessionIsNeeded() throws Exception {
		JSONObject owner = owner(SITE);
		String path = "configuration/rp?rpId=" + owner.getString("rpId");
		assertError(call("GET", path, null), 401, 1000, "error_missing_access");
		// A token splits on "." into header, payload and signature. The forged token keeps the
		// header and signature from a token for another subject but swaps in the owner's payload,
		// so the signature no longer matches.
		String[] signed = session("someone-else", 60000).split("\\.");
		String forged = signed[0] + "." + session(owner.getString("uid"), 60000).split("\\.")[1] + "." + signed[2];
		assertError(call("GET", path, null, "Authorization", forged), 500, 8000, "error_invalid_session");
		// A lifetime of -1000 ms gives a token that has already expired, and it is refused with
		// the same code as the forged one.
		assertError(call("GET", path, null, "Authorization", session(owner.getString("uid"), -1000)), 500, 8000, "error_invalid_session");
		ok(call("GET", path, null, "Authorization", session(owner.getString("uid"), 60000)));
		// Checks the bean validation constraint on JWTToken directly: an empty token must give at
		// least one violation.
		assertFalse(Validation.buildDefaultValidatorFactory().getValidator().validate(new JWTToken("")).isEmpty());
	}

	@Test
	void onlyTheCompanysRelyingPartiesAreReached() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		JSONObject other = owner(SITE);
		String session = owner.getString("session");
		assertError(call("GET", "configuration/rp?rpId=" + other.getString("rpId"), null, "Authorization", session), 403, 1000, "error_access_mismatch");
		assertError(call("DELETE", "operation/rp", rp(other.getString("rpId")), "Authorization", session), 403, 1000, "error_access_mismatch");
		// A fresh ObjectId names no relying party at all, which gives 500/8000 error_invalid_rp_id
		// rather than the 403 given for another company's relying party.
		assertError(call("GET", "configuration/rp?rpId=" + new ObjectId().toHexString(), null, "Authorization", session), 500, 8000, "error_invalid_rp_id");
	}

	@Test
	void badPackageNamesAndUserStatesAreRefused() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String session = owner.getString("session");
		// The same patch body is reused, and each put replaces packageNames, so each call carries
		// exactly one fault.
		JSONObject patch = rp(owner.getString("rpId")).put("name", "Acme");
		assertError(call("PATCH", "configuration/rp", patch.put("packageNames", new JSONObject().put("not a package", new JSONArray())),
				"Authorization", session), 500, 8000, "error_wrong_android_package_name");
		assertError(call("PATCH", "configuration/rp", patch.put("packageNames", new JSONObject().put("com.example.app", new JSONArray().put("AB:C"))),
				"Authorization", session), 500, 8000, "error_wrong_android_sha256_cert_fingerprints");
		// Only states 0 and 1 are used elsewhere; state 2 is refused as error_wrong_user_state.
		assertError(call("PATCH", "registeredUsers/state", rp(owner.getString("rpId")).put("uid", owner.getString("uid")).put("userState", 2),
				"Authorization", session), 400, 1002, "error_wrong_user_state");
	}
}
