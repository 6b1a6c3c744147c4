/*
 * Runs the WebAuthn registration and login ceremonies end to end through the API with software
 * authenticators, and checks both the JSON answers and what lands in the credentials, temp,
 * verifyoptions, authlogs and users collections. Failure tests alter stored state or the ceremony
 * data directly, such as an expired option, a foreign challenge, a copied credential id or a
 * suspended user, and assert the exact status, code and message key.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CeremonyTest extends ApiTest {

	/**
	 * Asks for options with platform attachment, which registerAKey expects echoed back in
	 * authenticatorSelection.
	 */
	private static JSONObject attestationOptions(String email) throws Exception {
		return ok(call("POST", "attestation/options", new JSONObject().put("signupEmail", encode(email)).put("authenticatorAttachment", "platform")));
	}

	@Test
	void registerAKey() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		String email = owner.getString("email");
		JSONObject options = attestationOptions(email);
		JSONObject publicKey = options.getJSONObject("publicKey");
		assertEquals("localhost", publicKey.getJSONObject("rp").getString("id"));
		assertEquals(email, publicKey.getJSONObject("user").getString("displayName"));
		assertEquals("platform", publicKey.getJSONObject("authenticatorSelection").getString("authenticatorAttachment"));
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		// residentKey is added to the result body by hand; the stored credential must then show it
		// as true.
		JSONObject result = ok(call("POST", "attestation/result", authenticator.register(options).put("residentKey", true)));
		assertEquals(authenticator.id(), result.getString("credentialId"));
		assertEquals(owner.getString("uid"), result.getString("uid"));
		Document credential = storage.credentials.find(Filters.eq("id", authenticator.id())).first();
		assertEquals(owner.getString("uid"), credential.getString("uid"));
		assertTrue(credential.getBoolean("residentKey"));
		// Finishing registration must remove the email's temp entry.
		assertNull(storage.temp.find(Filters.eq("email", email)).first());
	}

	@Test
	void logInWithTheKey() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, owner.getString("email"));
		// With an email, allowCredentials lists the registered key, and uv maps to
		// userVerification.
		JSONObject options = ok(call("POST", "assertion/options", new JSONObject().put("email", encode(owner.getString("email"))).put("uv", "required")));
		JSONObject publicKey = options.getJSONObject("publicKey");
		assertEquals(authenticator.id(), publicKey.getJSONArray("allowCredentials").getJSONObject(0).getString("id"));
		assertEquals("required", publicKey.getString("userVerification"));
		JSONObject login = ok(call("POST", "assertion/result", authenticator.login(options)));
		// The token must verify with the HMAC key built from JWT_SECRET and name the user as its
		// subject.
		String subject = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(System.getenv("JWT_SECRET").getBytes(StandardCharsets.UTF_8)))
				.build().parseClaimsJws(login.getString("token")).getBody().getSubject();
		assertEquals(owner.getString("uid"), subject);
		assertEquals(owner.getString("uid"), login.getString("uid"));
		// After registration and one login the stored signCount is expected to be 2.
		assertEquals(2L, storage.credentials.find(Filters.eq("id", authenticator.id())).first().getLong("signCount"));
		assertTrue(storage.authlogs.find(Filters.eq("cid", authenticator.id())).first().getBoolean("result"));
		// Its verifyoptions entry is gone after a successful result.
		assertNull(storage.verifyoptions.find(Filters.eq("token", options.getString("token"))).first());
	}

	@Test
	void anEmailWithoutItsCodeIsNoUser() throws Exception {
		String email = newEmail();
		// Signup alone, without entering the mailed code, leaves no user for attestation/options.
		ok(call("POST", "signup", signupBody(encode(email), "https://shop.example.com")));
		assertError(call("POST", "attestation/options", new JSONObject().put("signupEmail", encode(email)).put("authenticatorAttachment", "platform")),
				400, 1000, "error_invalid_user");
	}

	@Test
	void anUnknownOrExpiredOptionIsRefused() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		JSONObject options = attestationOptions(owner.getString("email"));
		// The challenge is swapped for one the server never issued, so the result is refused as an
		// invalid challenge.
		options.getJSONObject("publicKey").put("challenge", SoftwareAuthenticator.base64Url(new byte[32]));
		assertError(call("POST", "attestation/result", authenticator.register(options)), 400, 3100, "error_attestation_invalid_challenge");

		register(authenticator, owner.getString("email"));
		JSONObject request = ok(call("POST", "assertion/options", new JSONObject().put("email", encode(owner.getString("email")))));
		// expires set to 0 puts the stored option in the past.
		storage.verifyoptions.updateOne(Filters.eq("token", request.getString("token")), Updates.set("expires", 0L));
		assertError(call("POST", "assertion/result", authenticator.login(request)), 400, 3900, "error_assertion_challenge_expired");
		// Each put overwrites request's token: one of this shape with a number after the
		// underscore is refused as an unknown challenge, one with letters there as a malformed
		// token with code 1002.
		assertError(call("POST", "assertion/result", authenticator.login(request.put("token", "Abcdefghijk_" + System.currentTimeMillis()))),
				400, 3900, "error_assertion_invalid_challenge");
		assertError(call("POST", "assertion/result", authenticator.login(request.put("token", "Abcdefghijk_notANumberAtAll"))),
				400, 1002, "error_wrong_qrcode_token");
	}

	@Test
	void aKeyCannotBeRegisteredTwice() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		JSONObject first = attestationOptions(owner.getString("email"));
		// Two option sets are fetched before either is used, so the same authenticator reaches
		// attestation/result twice.
		JSONObject second = attestationOptions(owner.getString("email"));
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		ok(call("POST", "attestation/result", authenticator.register(first)));
		assertError(call("POST", "attestation/result", authenticator.register(second)), 400, 3100, "error_credential_id_already_exist");
	}

	@Test
	void aBadSignatureIsRefusedAndLogged() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, owner.getString("email"));
		SoftwareAuthenticator impostor = new SoftwareAuthenticator(PORTAL);
		// The impostor reuses the real credential id and user handle but is a separate
		// authenticator instance, so the credential is found yet its signature fails and a false
		// result is logged.
		System.arraycopy(authenticator.credentialId, 0, impostor.credentialId, 0, authenticator.credentialId.length);
		impostor.userHandle = authenticator.userHandle;
		impostor.counter = 5;
		assertError(login(impostor, owner.getString("email")), 400, 3900, "error_assertion_invalid_signature");
		assertFalse(storage.authlogs.find(Filters.eq("cid", authenticator.id())).first().getBoolean("result"));
		// Same user handle with a credential id never registered: refused as not found.
		SoftwareAuthenticator stranger = new SoftwareAuthenticator(PORTAL);
		stranger.userHandle = authenticator.userHandle;
		assertError(login(stranger, owner.getString("email")), 400, 3900, "error_assertion_credential_not_found");
	}

	@Test
	void aSuspendedUserCannotLogIn() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, owner.getString("email"));
		JSONObject options = ok(call("POST", "assertion/options", new JSONObject().put("email", encode(owner.getString("email")))));
		// Setting state to 1 after options were issued: the pending result and any new options are
		// both refused.
		storage.users.updateOne(Filters.eq("id", owner.getString("uid")), Updates.set("state", 1));
		assertError(call("POST", "assertion/result", authenticator.login(options)), 400, 2000, "error_user_suspend");
		assertError(call("POST", "assertion/options", new JSONObject().put("email", encode(owner.getString("email")))), 400, 2000, "error_user_suspend");
	}

	@Test
	void aDiscoverableCredentialLogsInWithoutEmail() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, owner.getString("email"));
		// An empty body asks for options with no allowCredentials, and the answer's uid comes from
		// the credential alone.
		JSONObject options = ok(call("POST", "assertion/options", new JSONObject()));
		assertNull(options.getJSONObject("publicKey").optJSONArray("allowCredentials"));
		assertEquals(owner.getString("uid"), ok(call("POST", "assertion/result", authenticator.login(options))).getString("uid"));
	}

	@Test
	void unknownUsersAndApiKeysAreRefused() throws Exception {
		// An apikey header the server does not know gives 401; an unknown email and a user without
		// keys give 400 with different codes.
		assertError(call("POST", "assertion/options", new JSONObject(), "apikey", "unknown"), 401, 1000, "error_apikey_mismatch");
		assertError(call("POST", "assertion/options", new JSONObject().put("email", encode(newEmail()))), 400, 1002, "error_not_find_user");
		JSONObject owner = owner("https://shop.example.com");
		assertError(call("POST", "assertion/options", new JSONObject().put("email", encode(owner.getString("email")))),
				400, 3900, "error_no_registered_authenticator");
		assertNotNull(owner);
	}
}
