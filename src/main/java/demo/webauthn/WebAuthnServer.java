/*
 * Runs WebAuthn registration and login on top of the Yubico library, one RelyingParty per stored
 * relyingparty document. init builds the single instance once, which opens the MongoDB storage and
 * finds or creates the portal's relyingparty. Each start step saves the library's request JSON in
 * an option document that carries a challenge, a token and an expiry. The matching finish step
 * finds that option again (by challenge for registration, by token for login), has the library
 * verify the browser's answer against it, and deletes it. Registration stores a credential
 * document, and login updates its signCount and writes a row to authlogs.
 */
package demo.webauthn;

import com.google.common.base.Strings;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.UserVerificationRequirement;
import com.yubico.webauthn.data.exception.Base64UrlException;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import demo.webauthn.data.AssertionResult;
import demo.webauthn.data.AttestationResult;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the storage and runs the four WebAuthn ceremony steps, each on a RelyingParty built for one
 * relyingparty document. Options wait in registeroptions or verifyoptions until their result
 * comes, or until "expires" passes.
 */
public class WebAuthnServer {
	/**
	 * Set only inside the synchronized init; getInstance reads it afterwards.
	 */
	private static WebAuthnServer singleton = null;

	private static final Logger logger = LoggerFactory.getLogger(WebAuthnServer.class);

	private static final SecureRandom random = new SecureRandom();

	/**
	 * 62 symbols, each drawn with equal chance by newToken.
	 */
	private static final String TOKEN_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Also serves as the library's credential repository in relyingParty.
	 */
	public final MongoDBRegistrationStorage mongoStorage;

	/**
	 * The _id of the portal's relyingparty document, the one whose origin is https:// and
	 * SERVER_URL.
	 */
	public final String portalRpId;

	/**
	 * Repeated calls return the first instance, so the constructor's setup runs once.
	 */
	public static synchronized WebAuthnServer init() {
		if (singleton == null) {
			singleton = new WebAuthnServer();
		}
		return singleton;
	}

	public static WebAuthnServer getInstance() {
		if (singleton == null) {
			throw new AssertionError("run init first");
		}
		return singleton;
	}

	private WebAuthnServer() {
		mongoStorage = new MongoDBRegistrationStorage();
		mongoStorage.CreateIndex();
		mongoStorage.CheckSessions();
		mongoStorage.CheckChallenges();
		mongoStorage.CheckTokens();
		String origin = "https://" + Config.SERVER_URL;
		// The portal is the relyingparty without a company field, because newRelyingParty leaves
		// that field out when company is null. The first start creates it.
		Document portal = mongoStorage.relyingparty.find(Filters.and(Filters.eq("origin", origin), Filters.exists("company", false))).first();
		portalRpId = (portal != null ? portal : newRelyingParty(origin, "AuthFi", null)).getString("_id");
	}

	/**
	 * base64url, without padding, of 32 random bytes: a uid or an API key.
	 */
	public static String randomBase64Url() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		// 32 bytes are 256 bits, which give 43 base64url characters without padding.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * 11 random letters and digits, "_" and the epoch milliseconds, as IsValidToken accepts.
	 */
	private static String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			token.append(TOKEN_LETTERS.charAt(random.nextInt(TOKEN_LETTERS.length())));
		}
		// The result is 11 random symbols, then "_", then the decimal epoch milliseconds at
		// creation.
		return token.append('_').append(System.currentTimeMillis()).toString();
	}

	public Document newRelyingParty(String origin, String name, String company) {
		long now = System.currentTimeMillis();
		Document rp = new Document("_id", new ObjectId().toHexString()).append("origin", origin).append("name", name)
				.append("createTime", now).append("updateTime", now).append("state", 0);
		if (company != null) {
			rp.append("company", company);
		}
		mongoStorage.relyingparty.insertOne(rp);
		return rp;
	}

	public Document findUser(String name, String rpId) {
		// The same email can be a separate user in each relyingparty, so the rpId is part of the
		// key.
		return mongoStorage.users.find(Filters.and(Filters.eq("name", name), Filters.eq("rpId", rpId))).first();
	}

	public Document newUser(String name, int authority, String rpId) {
		long now = System.currentTimeMillis();
		// The id is a fresh randomBase64Url value. Callers pass authority 0 for owners and API
		// users, 1 for managers and 2 for admins.
		Document user = new Document("id", randomBase64Url()).append("name", name).append("authority", authority)
				.append("rpId", rpId).append("createTime", now).append("updateTime", now).append("state", 0);
		mongoStorage.users.insertOne(user);
		return user;
	}

	private RelyingParty relyingParty(Document rp) {
		String origin = rp.getString("origin");
		return RelyingParty.builder()
				.identity(RelyingPartyIdentity.builder().id(URI.create(origin).getHost()).name(rp.getString("name")).build())
				.credentialRepository(mongoStorage)
				.origins(Collections.singleton(origin))
				.build();
	}

	private Document option(Document rp, Document user, String token, String request, String challenge) {
		long now = System.currentTimeMillis();
		// expires is CHALLENGE_INTERVAL milliseconds from now, and both finish steps compare it
		// themselves. user is null for a login with no email.
		return new Document("token", token).append("challenge", challenge).append("request", request)
				.append("expires", now + (long) MongoDBRegistrationStorage.CHALLENGE_INTERVAL).append("createAt", new Date(now))
				.append("user", user == null ? null : new Document("id", user.getString("id")).append("name", user.getString("name")))
				.append("rp", new Document("id", rp.getString("_id")).append("name", rp.getString("name")))
				.append("rpId", rp.getString("_id"));
	}

	/**
	 * The creation options as navigator.credentials.create takes them, with the token that keys
	 * the stored option.
	 */
	public JSONObject startRegistration(Document rp, Document user, String authenticatorAttachment) throws IOException {
		String uid = user.getString("id");
		// The WebAuthn user name and handle are the uid, and the display name is the email.
		// startAssertion passes the uid as username so that logins find these keys.
		PublicKeyCredentialCreationOptions request = relyingParty(rp).startRegistration(StartRegistrationOptions.builder()
				.user(UserIdentity.builder().name(uid).displayName(user.getString("name")).id(MongoDBRegistrationStorage.bytes(uid)).build())
				.authenticatorSelection(AuthenticatorSelectionCriteria.builder()
						.authenticatorAttachment(AuthenticatorAttachment.fromValue(authenticatorAttachment)).build())
				.build());
		String token = newToken();
		// insertOne adds an option on every call; finishRegistration later finds it by challenge,
		// not by token.
		mongoStorage.registeroptions.insertOne(option(rp, user, token, request.toJson(), request.getChallenge().getBase64Url()));
		return new JSONObject(request.toCredentialsCreateJson()).put("token", token);
	}

	/**
	 * Checks the response against the option whose challenge its clientDataJSON names, stores the
	 * credential and returns its document.
	 */
	public Document finishRegistration(Document rp, AttestationResult result) {
		JSONObject response = result.getResponse();
		if (response == null) {
			throw new RuntimeException("error_attestation_response_missing");
		}
		String challenge;
		try {
			// The challenge is read from the client's own clientDataJSON to find the option. Any
			// decoding or JSON failure is reported as error_attestation_invalid_clientDataJSON.
			challenge = new JSONObject(new String(Base64.getUrlDecoder().decode(response.getString("clientDataJSON")), StandardCharsets.UTF_8)).getString("challenge");
		} catch (Exception e) {
			throw new RuntimeException("error_attestation_invalid_clientDataJSON");
		}
		Document option = mongoStorage.registeroptions.find(Filters.and(Filters.eq("challenge", challenge), Filters.eq("rpId", rp.getString("_id")))).first();
		if (option == null) {
			throw new RuntimeException("error_attestation_invalid_challenge");
		}
		if (option.getLong("expires") < System.currentTimeMillis()) {
			throw new RuntimeException("error_attestation_challenge_expired");
		}
		// Credential ids must be unique across all relyingparties, not only within this one.
		if (mongoStorage.credentials.find(Filters.eq("id", result.getId())).first() != null) {
			throw new RuntimeException("error_credential_id_already_exist");
		}
		RegistrationResult registration;
		try {
			registration = relyingParty(rp).finishRegistration(FinishRegistrationOptions.builder()
					.request(PublicKeyCredentialCreationOptions.fromJson(option.getString("request")))
					.response(PublicKeyCredential.parseRegistrationResponseJson(new JSONObject().put("id", result.getId())
							.put("rawId", result.getRawId()).put("type", result.getType()).put("response", response)
							.put("clientExtensionResults", new JSONObject()).toString()))
					.build());
		} catch (RegistrationFailedException | IOException e) {
			logger.error("registration failed: {}", e.getMessage());
			throw new RuntimeException("error_attestation_invalid_attestationObject");
		}
		long now = System.currentTimeMillis();
		Document credential = new Document("id", registration.getKeyId().getId().getBase64Url())
				.append("uid", option.get("user", Document.class).getString("id"))
				.append("rpId", rp.getString("_id"))
				.append("type", registration.getAuthenticatorAttachment().map(AuthenticatorAttachment::getValue).orElse(""))
				.append("name", "")
				.append("residentKey", result.getResidentKey())
				.append("publicKey", registration.getPublicKeyCose().getBase64Url())
				.append("aaguid", registration.getAaguid().getHex())
				.append("attestationStatementSummary", registration.getAttestationType().name())
				.append("signCount", registration.getSignatureCount())
				.append("createTime", now)
				.append("updateTime", now);
		mongoStorage.credentials.insertOne(credential);
		// The option is deleted only after the credential is stored, so its challenge cannot
		// register a second key.
		mongoStorage.registeroptions.deleteOne(Filters.eq("token", option.getString("token")));
		return credential;
	}

	/**
	 * The request options as navigator.credentials.get takes them. Without a user, any
	 * discoverable credential of the RP may answer.
	 */
	public JSONObject startAssertion(Document rp, Document user, String token, String uv) throws IOException {
		AssertionRequest request = relyingParty(rp).startAssertion(StartAssertionOptions.builder()
				.username(Optional.ofNullable(user).map(u -> u.getString("id")))
				.userVerification(Optional.ofNullable(uv).flatMap(UserVerificationRequirement::fromValue))
				.build());
		// A client token keys the upsert, so one token holds at most one pending login option.
		String key = token != null ? token : newToken();
		mongoStorage.verifyoptions.replaceOne(Filters.eq("token", key),
				option(rp, user, key, request.toJson(), request.getPublicKeyCredentialRequestOptions().getChallenge().getBase64Url()),
				new ReplaceOptions().upsert(true));
		return new JSONObject(request.toCredentialsGetJson()).put("token", key);
	}

	/**
	 * Verifies a signed assertion and returns the uid of the key's user. Every try that reaches a
	 * known key is written to authlogs.
	 */
	public String finishAssertion(Document rp, AssertionResult result, String ip) {
		String rpId = rp.getString("_id");
		Document option = mongoStorage.verifyoptions.find(Filters.and(Filters.eq("token", result.getToken()), Filters.eq("rpId", rpId))).first();
		if (option == null) {
			throw new RuntimeException("error_assertion_invalid_challenge");
		}
		if (option.getLong("expires") < System.currentTimeMillis()) {
			throw new RuntimeException("error_assertion_challenge_expired");
		}
		// The key must belong to this relyingparty; otherwise the try below is never reached and
		// no authlogs row is written.
		Document credential = mongoStorage.credentials.find(Filters.and(Filters.eq("id", result.getId()), Filters.eq("rpId", rpId))).first();
		if (credential == null) {
			throw new RuntimeException("error_assertion_credential_not_found");
		}
		String uid = credential.getString("uid");
		// Read by the finally block, so the log row records whether this try ended in success.
		boolean success = false;
		try {
			// Checked inside the try so that a suspended user's attempt is still written to
			// authlogs, as a failure.
			if (mongoStorage.users.find(Filters.and(Filters.eq("id", uid), Filters.eq("state", 1))).first() != null) {
				throw new RuntimeException("error_user_suspend");
			}
			com.yubico.webauthn.AssertionResult assertion = relyingParty(rp).finishAssertion(FinishAssertionOptions.builder()
					.request(AssertionRequest.fromJson(option.getString("request")))
					.response(PublicKeyCredential.<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>builder()
							.id(MongoDBRegistrationStorage.bytes(result.getId()))
							.response(AuthenticatorAssertionResponse.builder()
									.authenticatorData(ByteArray.fromBase64(result.getAuthenticatorData()))
									.clientDataJSON(MongoDBRegistrationStorage.bytes(result.getClientDataJSON()))
									.signature(ByteArray.fromBase64(result.getSignature()))
									.userHandle(Optional.ofNullable(Strings.emptyToNull(result.getUserHandle())).map(ByteArray::fromBase64))
									.build())
							.clientExtensionResults(ClientAssertionExtensionOutputs.builder().build())
							.build())
					.build());
			if (!assertion.isSuccess()) {
				throw new RuntimeException("error_assertion_invalid_signature");
			}
			mongoStorage.credentials.updateOne(Filters.eq("id", result.getId()), Updates.combine(
					Updates.set("signCount", assertion.getSignatureCount()), Updates.set("updateTime", System.currentTimeMillis())));
			// The option is deleted only on success; after a failure it stays usable until it
			// expires.
			mongoStorage.verifyoptions.deleteOne(Filters.eq("token", result.getToken()));
			success = true;
			return uid;
		} catch (AssertionFailedException | IOException | Base64UrlException e) {
			logger.error("assertion failed: {}", e.getMessage());
			throw new RuntimeException("error_assertion_invalid_signature");
		} finally {
			mongoStorage.authlogs.insertOne(new Document("ip", ip).append("time", System.currentTimeMillis()).append("rpId", rpId)
					.append("cid", result.getId()).append("uid", uid).append("result", success));
		}
	}
}
