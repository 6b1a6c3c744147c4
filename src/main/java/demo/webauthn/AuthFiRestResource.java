/*
 * Handles the HTTP API for sign-up, WebAuthn login and relyingparty management. Every endpoint
 * runs its work through answer, which sends the JSONObject it builds with status 200, or turns the
 * exception's message into a status and code through ErrorCodes. The email flows (signup, rescue,
 * manager, admin) store one temp document per email with a six-digit code via newCode and mail it.
 * verificationCode then uses that code and creates what the temp's type asks for. The ceremony
 * endpoints resolve the relyingparty from the optional apikey header and hand off to
 * WebAuthnServer; a successful login returns a session JWT. The management endpoints need that JWT
 * (sessionUser) and, for a relyingparty, rpAccess. On the portal, attestation/options needs a
 * verified temp, so verificationCode must succeed first.
 */
package demo.webauthn;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import demo.webauthn.data.AssertionOptions;
import demo.webauthn.data.AssertionResult;
import demo.webauthn.data.AttestationOptions;
import demo.webauthn.data.AttestationRename;
import demo.webauthn.data.AttestationResult;
import demo.webauthn.data.AttestationSignup;
import demo.webauthn.data.AttestationVerificationCode;
import demo.webauthn.data.ConfigurationRpGet;
import demo.webauthn.data.ConfigurationRpPatch;
import demo.webauthn.data.JWTToken;
import demo.webauthn.data.OperationApikeyPatch;
import demo.webauthn.data.OperationRpDelete;
import demo.webauthn.data.RegisteredUsersStatePatch;
import demo.webauthn.data.registeredUsers_customer;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API. Bodies are JSON, read into the data classes and checked by their constraints; every
 * failure is a RuntimeException whose message ErrorCodes turns into the answer's status and code.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class AuthFiRestResource {

	private static final Logger logger = LoggerFactory.getLogger(AuthFiRestResource.class);

	/**
	 * One shared validator serves every request; check runs each data class's constraints through
	 * it.
	 */
	private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * Source of the six-digit codes made in newCode.
	 */
	private static final SecureRandom random = new SecureRandom();

	// 48 hours
	private static final long CODE_VALID_DURATION = 1000L * 60 * 60 * 48;

	// 365 days
	private static final long APIKEY_VALID_DURATION = 1000L * 60 * 60 * 24 * 365;

	/**
	 * getInstance throws AssertionError unless WebAuthnServer.init (called from
	 * Config.initConfigs) ran before this resource is built.
	 */
	private final WebAuthnServer server = WebAuthnServer.getInstance();

	/**
	 * The same storage object that WebAuthnServer uses, so both see the same collections.
	 */
	private final MongoDBRegistrationStorage storage = server.mongoStorage;

	/**
	 * Runs one request: its JSON answer with 200, or {"code", "message"} with the status that
	 * ErrorCodes gives the failure's message.
	 */
	private static Response answer(Callable<JSONObject> job) {
		try {
			return Response.ok(job.call().toString()).build();
		} catch (Exception e) {
			// String.valueOf turns a null message, as a bare NullPointerException has, into
			// "null", so startsWith below cannot throw.
			String message = String.valueOf(e.getMessage());
			// Messages starting with "error_" are the failures thrown on purpose in this code;
			// only other exceptions are logged with their stack trace.
			if (!message.startsWith("error_")) {
				logger.error("request failed", e);
			}
			// Element 0 is the HTTP status and element 1 is the numeric code put into the body
			// beside the message.
			ArrayList<Integer> status = ErrorCodes.getResponseByMessage(message);
			return Response.status(status.get(0)).entity(new JSONObject().put("code", status.get(1)).put("message", message).toString()).build();
		}
	}

	/**
	 * Only the first violation is reported, even when there are several. The data is returned so
	 * that calls can chain, as in check(new X(...)).getRpId().
	 */
	private static <T> T check(T data) {
		Set<ConstraintViolation<T>> violations = validator.validate(data);
		if (!violations.isEmpty()) {
			throw new RuntimeException(violations.iterator().next().getMessage());
		}
		return data;
	}

	private static String decodeEmail(String base64Url) {
		return new String(Base64.getUrlDecoder().decode(base64Url), StandardCharsets.UTF_8);
	}

	private static String email(AssertionOptions options) {
		if (options.getEmail() == null) {
			throw new RuntimeException("error_missing_user_name");
		}
		return decodeEmail(options.getEmail());
	}

	/**
	 * The key is rebuilt on every call from JWT_SECRET's UTF-8 bytes. Signing in assertionResult
	 * and checking in sessionUser both use it, so changing the secret voids every session. jjwt
	 * rejects secrets shorter than 32 bytes here.
	 */
	private static SecretKey jwtKey() {
		return Keys.hmacShaKeyFor(Config.JWT_SECRET.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The relyingparty of the ceremony endpoints: the API key's, or the portal's when there is
	 * none.
	 */
	private Document rpContext(String apikey) {
		// With no API key, the ceremony runs for the portal's own relyingparty.
		if (apikey == null) {
			return storage.relyingparty.find(Filters.eq("_id", server.portalRpId)).first();
		}
		Document key = storage.apikey.find(Filters.eq("token", apikey)).first();
		if (key == null) {
			throw new RuntimeException("error_apikey_mismatch");
		}
		// A key stops working once deleteAt is non-zero (the apikey endpoint stamps it) or once
		// expires lies in the past. Both cases give error_apikey_expired.
		if (key.getLong("deleteAt") != 0 || key.getLong("expires") < System.currentTimeMillis()) {
			throw new RuntimeException("error_apikey_expired");
		}
		Document rp = storage.relyingparty.find(Filters.eq("_id", key.getString("rpId"))).first();
		if (rp == null) {
			throw new RuntimeException("error_not_find_rp");
		}
		return rp;
	}

	/**
	 * The user whose uid the session JWT of "Authorization: Bearer" names.
	 */
	private Document sessionUser(String authorization) {
		// The header must begin with exactly "Bearer " (capital B, one space). Anything else, or
		// no header, is error_missing_access.
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			throw new RuntimeException("error_missing_access");
		}
		JWTToken session = check(new JWTToken(authorization.substring("Bearer ".length())));
		String uid;
		try {
			// parseClaimsJws checks the HS256 signature and the exp claim that assertionResult
			// set. A bad or expired token raises a JwtException and becomes error_invalid_session.
			uid = Jwts.parserBuilder().setSigningKey(jwtKey()).build().parseClaimsJws(session.getToken()).getBody().getSubject();
		} catch (JwtException | IllegalArgumentException e) {
			throw new RuntimeException("error_invalid_session");
		}
		// The subject is the users.id that assertionResult signed.
		Document user = storage.users.find(Filters.eq("id", uid)).first();
		if (user == null) {
			throw new RuntimeException("error_invalid_user");
		}
		return user;
	}

	/**
	 * The relyingparty, where it belongs to a company that the user owns or manages, or the user
	 * is an admin.
	 */
	private Document rpAccess(Document user, String rpId) {
		Document rp = storage.relyingparty.find(Filters.eq("_id", rpId)).first();
		if (rp == null) {
			throw new RuntimeException("error_not_find_rp");
		}
		String uid = user.getString("id");
		// Authority 2 is what verificationCode gives admins, and it opens every relyingparty.
		// Otherwise the rp's company must list the uid as owner, or inside its manager array,
		// which a MongoDB eq on an array matches by element.
		if (user.getInteger("authority") == 2 || storage.company.find(Filters.and(Filters.eq("_id", rp.getString("company")),
				Filters.or(Filters.eq("owner", uid), Filters.eq("manager", uid)))).first() != null) {
			return rp;
		}
		throw new RuntimeException("error_access_mismatch");
	}

	/**
	 * Changes the given document itself: {"_id":"abc","name":"x"} leaves as
	 * {"name":"x","rpId":"abc"}.
	 */
	private static JSONObject rpJson(Document rp) {
		rp.put("rpId", rp.remove("_id"));
		return new JSONObject(rp.toJson());
	}

	/**
	 * Replaces the email's temp with this one and a new six-digit code, and returns the code.
	 */
	private String newCode(Document temp) {
		// nextInt(900000) gives 0 to 899999, so the code runs from 100000 to 999999 and always has
		// six digits.
		int code = 100000 + random.nextInt(900000);
		long now = System.currentTimeMillis();
		// Upserting by email keeps one temp per email. A new request of any type replaces the
		// older one, so its code stops matching, and verified goes back to false.
		storage.temp.replaceOne(Filters.eq("email", temp.getString("email")), temp.append("code", code)
				.append("expires", now + CODE_VALID_DURATION).append("time", now).append("verified", false),
				new ReplaceOptions().upsert(true));
		return String.valueOf(code);
	}

	/**
	 * Refuses an email that is already a portal user. The temp carries the company details that
	 * verificationCode later turns into a company and relyingparty.
	 */
	@POST
	@Path("signup")
	public Response signup(String body) {
		return answer(() -> {
			AttestationSignup signup = check(new AttestationSignup(new JSONObject(body)));
			String email = decodeEmail(signup.getSignupEmail());
			if (server.findUser(email, server.portalRpId) != null) {
				throw new RuntimeException("error_user_duplicate");
			}
			String code = newCode(new Document("type", "signup").append("email", email).append("company", signup.getCompany())
					.append("country", signup.getCountry()).append("companyWebsite", signup.getCompanyWebsite()));
			sendMail.newRegisterMail(code, email, signup.getCompany());
			return new JSONObject();
		});
	}

	/**
	 * Only for existing portal users. A "rescue" temp matches no case in verificationCode, so
	 * verifying it just marks it verified, which lets attestation/options register a new key for
	 * that user.
	 */
	@POST
	@Path("rescue")
	public Response rescue(String body) {
		return answer(() -> {
			String email = email(check(new AssertionOptions(new JSONObject(body))));
			if (server.findUser(email, server.portalRpId) == null) {
				throw new RuntimeException("error_not_find_user");
			}
			sendMail.rescueMail(newCode(new Document("type", "rescue").append("email", email)), email);
			return new JSONObject();
		});
	}

	/**
	 * The caller must own a company, and the first one found with owner equal to their uid is
	 * used. The temp keeps its _id for verificationCode to add the manager to.
	 */
	@POST
	@Path("manager")
	public Response manager(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document owner = sessionUser(authorization);
			String email = email(check(new AssertionOptions(new JSONObject(body))));
			Document company = storage.company.find(Filters.eq("owner", owner.getString("id"))).first();
			if (company == null) {
				throw new RuntimeException("error_access_mismatch");
			}
			String code = newCode(new Document("type", "manager").append("email", email).append("company", company.getString("_id")));
			sendMail.newManagerMail(code, email, company.getString("name"));
			return new JSONObject();
		});
	}

	/**
	 * Only a session user with authority 2 may invite another admin.
	 */
	@POST
	@Path("admin")
	public Response admin(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			if (sessionUser(authorization).getInteger("authority") != 2) {
				throw new RuntimeException("error_access_mismatch");
			}
			String email = email(check(new AssertionOptions(new JSONObject(body))));
			sendMail.newAdminMail(newCode(new Document("type", "admin").append("email", email)), email);
			return new JSONObject();
		});
	}

	/**
	 * Takes the code of the email's temp and makes what its type asks: for a signup the company,
	 * its relyingparty and the owner; for an invitation the manager or admin.
	 */
	@POST
	@Path("attestation/verificationCode")
	public Response verificationCode(String body) {
		return answer(() -> {
			AttestationVerificationCode verification = check(new AttestationVerificationCode(new JSONObject(body)));
			String email = decodeEmail(verification.getSignupEmail());
			// The code must match this email, still be unverified, and have expires later than
			// now, so each code works once and for 48 hours.
			Document temp = storage.temp.find(Filters.and(Filters.eq("email", email), Filters.eq("code", verification.getVeriCode()),
					Filters.eq("verified", false), Filters.gt("expires", System.currentTimeMillis()))).first();
			if (temp == null) {
				throw new RuntimeException("error_verification_code_is_incorrect");
			}
			JSONObject answer = new JSONObject();
			// Looked up before the switch so that manager and admin invitations reuse an existing
			// portal account; its authority is then left unchanged.
			Document user = server.findUser(email, server.portalRpId);
			long now = System.currentTimeMillis();
			switch (temp.getString("type")) {
			case "signup":
				// The hex ObjectId is both the company's _id and the relyingparty's company field,
				// which is what rpAccess joins on.
				String companyId = new ObjectId().toHexString();
				user = server.newUser(email, 0, server.portalRpId);
				storage.company.insertOne(new Document("_id", companyId).append("name", temp.getString("company"))
						.append("timezone", temp.getString("country")).append("url", temp.getString("companyWebsite"))
						.append("owner", user.getString("id")).append("manager", new ArrayList<String>())
						.append("createTime", now).append("updateTime", now).append("state", 0));
				URI website = URI.create(temp.getString("companyWebsite"));
				String origin = website.getScheme() + "://" + website.getHost() + (website.getPort() < 0 ? "" : ":" + website.getPort());
				answer.put("rpId", server.newRelyingParty(origin, temp.getString("company"), companyId).getString("_id"));
				break;
			case "manager":
				user = user != null ? user : server.newUser(email, 1, server.portalRpId);
				storage.company.updateOne(Filters.eq("_id", temp.getString("company")), Updates.addToSet("manager", user.getString("id")));
				break;
			case "admin":
				user = user != null ? user : server.newUser(email, 2, server.portalRpId);
				break;
			}
			// The temp stays, marked verified, because attestation/options on the portal looks for
			// it; attestation/result deletes it.
			storage.temp.updateOne(Filters.eq("_id", temp.get("_id")), Updates.set("verified", true));
			// put returns the same JSONObject, so the answer carries uid and, for a signup, rpId.
			return answer.put("uid", user.getString("id"));
		});
	}

	@POST
	@Path("attestation/options")
	public Response attestationOptions(@HeaderParam("apikey") String apikey, String body) {
		return answer(() -> {
			AttestationOptions options = check(new AttestationOptions(new JSONObject(body)));
			// The relyingparty is resolved before the email is checked, so a bad API key is
			// reported first.
			Document rp = rpContext(apikey);
			if (options.getSignupEmail() == null) {
				throw new RuntimeException("error_missing_user_name");
			}
			String email = decodeEmail(options.getSignupEmail());
			Document user = server.findUser(email, rp.getString("_id"));
			// The portal registers keys only for existing users holding a verified temp. Under an
			// API key, an unknown email gets a new user with authority 0 on that relyingparty.
			if (apikey == null && (user == null || storage.temp.find(Filters.and(Filters.eq("email", email), Filters.eq("verified", true))).first() == null)) {
				throw new RuntimeException("error_invalid_user");
			}
			user = user != null ? user : server.newUser(email, 0, rp.getString("_id"));
			// State 1 is the suspended state that registeredUsers/state can set.
			if (user.getInteger("state") == 1) {
				throw new RuntimeException("error_user_suspend");
			}
			return server.startRegistration(rp, user, options.getAuthenticatorAttachment());
		});
	}

	@POST
	@Path("attestation/result")
	public Response attestationResult(@HeaderParam("apikey") String apikey, String body) {
		return answer(() -> {
			Document credential = server.finishRegistration(rpContext(apikey), check(new AttestationResult(new JSONObject(body))));
			String uid = credential.getString("uid");
			if (apikey == null) {
				// On the portal, this deletes every temp for the user's email (users.name), so the
				// verified code cannot register a further key.
				storage.temp.deleteMany(Filters.eq("email", storage.users.find(Filters.eq("id", uid)).first().getString("name")));
			}
			return new JSONObject().put("credentialId", credential.getString("id")).put("uid", uid);
		});
	}

	@POST
	@Path("assertion/options")
	public Response assertionOptions(@HeaderParam("apikey") String apikey, String body) {
		return answer(() -> {
			AssertionOptions options = check(new AssertionOptions(new JSONObject(body)));
			Document rp = rpContext(apikey);
			Document user = null;
			// Without an email, user stays null and startAssertion lets any discoverable
			// credential of the relyingparty answer.
			if (options.getEmail() != null) {
				user = server.findUser(decodeEmail(options.getEmail()), rp.getString("_id"));
				if (user == null) {
					throw new RuntimeException("error_not_find_user");
				}
				if (user.getInteger("state") == 1) {
					throw new RuntimeException("error_user_suspend");
				}
				// getCredentialIdsForUsername is given the uid, matching registration, where the
				// WebAuthn user name is the uid.
				if (storage.getCredentialIdsForUsername(user.getString("id")).isEmpty()) {
					throw new RuntimeException("error_no_registered_authenticator");
				}
			}
			// A token sent by the client lets startAssertion overwrite that token's earlier option
			// instead of adding a new one.
			return server.startAssertion(rp, user, options.getToken(), options.getUv());
		});
	}

	/**
	 * A verified login answers a session JWT: HS256 with JWT_SECRET, subject the uid.
	 */
	@POST
	@Path("assertion/result")
	public Response assertionResult(@HeaderParam("apikey") String apikey, @Context HttpServletRequest request, String body) {
		return answer(() -> {
			// The remote address is only written into authlogs.
			String uid = server.finishAssertion(rpContext(apikey), check(new AssertionResult(new JSONObject(body))), request.getRemoteAddr());
			// The expiry is MAX_VALID_DURATION milliseconds from now, and sessionUser rejects the
			// token after that.
			String token = Jwts.builder().setSubject(uid)
					.setExpiration(new Date(System.currentTimeMillis() + (long) MongoDBRegistrationStorage.MAX_VALID_DURATION))
					.signWith(jwtKey(), SignatureAlgorithm.HS256).compact();
			return new JSONObject().put("token", token).put("uid", uid);
		});
	}

	@PATCH
	@Path("attestation/rename")
	public Response rename(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			AttestationRename rename = check(new AttestationRename(new JSONObject(body)));
			// The uid in the filter limits renaming to the caller's own keys. An unknown id and
			// another user's key both match nothing and give error_key_not_exist.
			if (storage.credentials.updateOne(Filters.and(Filters.eq("id", rename.getCredentialId()), Filters.eq("uid", user.getString("id"))),
					Updates.combine(Updates.set("name", rename.getFriendlyName()), Updates.set("updateTime", System.currentTimeMillis()))).getMatchedCount() == 0) {
				throw new RuntimeException("error_key_not_exist");
			}
			return new JSONObject();
		});
	}

	@GET
	@Path("configuration/rp")
	public Response getRp(@HeaderParam("Authorization") String authorization, @QueryParam("rpId") String rpId) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			return rpJson(rpAccess(user, check(new ConfigurationRpGet(rpId)).getRpId()));
		});
	}

	@PATCH
	@Path("configuration/rp")
	public Response patchRp(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			ConfigurationRpPatch patch = check(new ConfigurationRpPatch(new JSONObject(body)));
			// The access check runs before the update, so a refused caller changes nothing.
			rpAccess(user, patch.getRpId());
			Bson update = Updates.combine(Updates.set("name", patch.getName()), Updates.set("updateTime", System.currentTimeMillis()));
			if (patch.getPackageNames() != null) {
				// Stores the package names as the string form of the value, not as an array.
				update = Updates.combine(update, Updates.set("allowedPackageNames", patch.getPackageNames().toString()));
			}
			// ReturnDocument.AFTER answers the relyingparty with the new name and updateTime.
			return rpJson(storage.relyingparty.findOneAndUpdate(Filters.eq("_id", patch.getRpId()), update,
					new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER)));
		});
	}

	@POST
	@Path("operation/active")
	public Response active(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			Document rp = rpAccess(user, check(new ConfigurationRpGet(new JSONObject(body))).getRpId());
			// Only the host of the origin goes into the mail, without scheme or port.
			sendMail.applyActiveMail(rp.getString("name"), URI.create(rp.getString("origin")).getHost());
			return new JSONObject();
		});
	}

	/**
	 * A new API key for the relyingparty; the keys in use until now stop working.
	 */
	@PATCH
	@Path("operation/apikey")
	public Response apikey(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			String rpId = rpAccess(user, check(new OperationApikeyPatch(new JSONObject(body))).getRpId()).getString("_id");
			long now = System.currentTimeMillis();
			// Revoking live keys before inserting the new one keeps the new key out of this
			// update. Revoked keys stay stored, and rpContext answers error_apikey_expired for
			// them.
			storage.apikey.updateMany(Filters.and(Filters.eq("rpId", rpId), Filters.eq("deleteAt", 0L)), Updates.set("deleteAt", now));
			String token = WebAuthnServer.randomBase64Url();
			storage.apikey.insertOne(new Document("token", token).append("rpId", rpId)
					.append("expires", now + APIKEY_VALID_DURATION).append("deleteAt", 0L));
			return new JSONObject().put("apikey", token);
		});
	}

	@DELETE
	@Path("operation/rp")
	public Response deleteRp(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			String rpId = rpAccess(user, check(new OperationRpDelete(new JSONObject(body))).getRpId()).getString("_id");
			// Deleting the relyingparty's API keys as well makes them fail with
			// error_apikey_mismatch afterwards.
			storage.relyingparty.deleteOne(Filters.eq("_id", rpId));
			storage.apikey.deleteMany(Filters.eq("rpId", rpId));
			return new JSONObject();
		});
	}

	@PATCH
	@Path("registeredUsers/state")
	public Response userState(@HeaderParam("Authorization") String authorization, String body) {
		return answer(() -> {
			Document user = sessionUser(authorization);
			RegisteredUsersStatePatch patch = check(new RegisteredUsersStatePatch(new JSONObject(body)));
			rpAccess(user, patch.getRpId());
			long now = System.currentTimeMillis();
			// Matching on both uid and rpId means a uid from another relyingparty matches nothing.
			// A history row is written only after a user was actually updated.
			if (storage.users.updateOne(Filters.and(Filters.eq("id", patch.getUid()), Filters.eq("rpId", patch.getRpId())),
					Updates.combine(Updates.set("state", patch.getUserState()), Updates.set("updateTime", now))).getMatchedCount() == 0) {
				throw new RuntimeException("error_not_find_user");
			}
			storage.ustatehistory.insertOne(new Document("rpId", patch.getRpId()).append("uid", patch.getUid())
					.append("time", now).append("newState", patch.getUserState()));
			return new JSONObject();
		});
	}

	@GET
	@Path("registeredUsers/customer/{uid}")
	public Response customer(@HeaderParam("Authorization") String authorization, @PathParam("uid") String uid) {
		return answer(() -> {
			Document session = sessionUser(authorization);
			check(new registeredUsers_customer(uid));
			Document user = storage.users.find(Filters.eq("id", uid)).first();
			if (user == null) {
				throw new RuntimeException("error_not_find_user");
			}
			// Users may always read their own record; reading anyone else's needs rpAccess on that
			// user's relyingparty.
			if (!uid.equals(session.getString("id"))) {
				rpAccess(session, user.getString("rpId"));
			}
			return new JSONObject().put("uid", uid).put("name", user.getString("name")).put("rpId", user.getString("rpId"))
					.put("state", user.getInteger("state")).put("keys", new JSONArray(storage.getRegistrationsByUid(uid)));
		});
	}
}
