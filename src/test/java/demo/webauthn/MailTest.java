package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.SendGridStandIn;

class MailTest extends ApiTest {
	private static final String SITE = "https://shop.example.com";

	/**
	 * Request body with the email base64url-encoded under the key email.
	 */
	private static JSONObject email(String email) {
		return new JSONObject().put("email", encode(email));
	}

	@Test
	void rescueALostKey() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String email = owner.getString("email");
		ok(call("POST", "rescue", email(email)));
		JSONObject mail = mailTo(email);
		assertTrue(text(mail).contains("https://localhost:8443/rescue?signupEmail="), text(mail));
		// (?s) lets .* span lines so the six digits after "code is " replace the whole text; with
		// no match the text stays and parseInt throws.
		int code = Integer.parseInt(text(mail).replaceAll("(?s).*code is (\\d{6}).*", "$1"));
		// The rescue code verifies to the owner's existing uid, and a new key can then be
		// registered and used for login.
		assertEquals(owner.getString("uid"), ok(verify(email, code)).getString("uid"));
		SoftwareAuthenticator replacement = new SoftwareAuthenticator(PORTAL);
		register(replacement, email);
		assertEquals(owner.getString("uid"), ok(login(replacement, email)).getString("uid"));
	}

	@Test
	void anInvitedManagerReadsTheCompanysRelyingParty() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		String email = newEmail();
		ok(call("POST", "manager", email(email), "Authorization", owner.getString("session")));
		String uid = ok(verify(email, code(email))).getString("uid");
		// Invited by an owner, the new user gets authority 1 and joins the company's manager list.
		assertEquals(1, storage.users.find(Filters.eq("id", uid)).first().getInteger("authority"));
		assertTrue(storage.company.find(Filters.eq("owner", owner.getString("uid"))).first().getList("manager", String.class).contains(uid));
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, email);
		String session = "Bearer " + ok(login(authenticator, email)).getString("token");
		assertEquals("Acme", ok(call("GET", "configuration/rp?rpId=" + owner.getString("rpId"), null, "Authorization", session)).getString("name"));
	}

	@Test
	void anAdminInvitesAnAdmin() throws Exception {
		JSONObject admin = loggedInOwner(SITE);
		// Authority is raised to 2 directly in storage so this owner can invite admins.
		storage.users.updateOne(Filters.eq("id", admin.getString("uid")), Updates.set("authority", 2));
		String email = newEmail();
		ok(call("POST", "admin", email(email), "Authorization", admin.getString("session")));
		String uid = ok(verify(email, code(email))).getString("uid");
		assertEquals(2, storage.users.find(Filters.eq("id", uid)).first().getInteger("authority"));
	}

	@Test
	void askForAnActiveAccount() throws Exception {
		JSONObject owner = loggedInOwner(SITE);
		ok(call("POST", "operation/active", new JSONObject().put("rpId", owner.getString("rpId")), "Authorization", owner.getString("session")));
		JSONObject mail = mailTo("dev.one@mail.example");
		assertTrue(mail.getString("subject").contains("Acme(shop.example.com)"), mail.getString("subject"));
		// The activation request goes out with two personalizations; mailTo matched the first
		// recipient.
		assertEquals(2, mail.getJSONArray("personalizations").length());
	}

	@Test
	void rescueAndInvitationsAreRefusedToStrangers() throws Exception {
		assertError(call("POST", "rescue", email(newEmail())), 400, 1002, "error_not_find_user");
		// Without an Authorization header the answer is 401; an owner inviting an admin and a user
		// of authority 0 inviting a manager both get 403.
		assertError(call("POST", "manager", email(newEmail())), 401, 1000, "error_missing_access");
		JSONObject owner = loggedInOwner(SITE);
		assertError(call("POST", "admin", email(newEmail()), "Authorization", owner.getString("session")), 403, 1000, "error_access_mismatch");
		// A user made directly with authority 0, given a session signed by the test.
		String stranger = WebAuthnServer.getInstance().newUser(newEmail(), 0, WebAuthnServer.getInstance().portalRpId).getString("id");
		assertError(call("POST", "manager", email(newEmail()), "Authorization", session(stranger, 60000)), 403, 1000, "error_access_mismatch");
	}

	@Test
	void anUnreachableMailServiceAnswersSendEmailFail() throws Exception {
		sendGrid.stop(0);
		try {
			assertError(call("POST", "signup", signupBody(encode(newEmail()), SITE)), 500, 8000, "error_send_email_fail");
		} finally {
			sendGrid = SendGridStandIn.start(8125, MAILS, System.getenv("SENDGRID_API_KEY"));
		}
	}
}
