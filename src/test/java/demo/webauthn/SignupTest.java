/*
 * Drives the signup flow through HTTP. POST signup leaves a pending entry in the temp collection
 * and mails a code, and verifying that code creates the owner user, the relying party and the
 * company that links them. Further tests check the status, code and message of failed checks, the
 * expiry and single use of codes, and refusal of an email that already signed up.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignupTest extends ApiTest {

	@Test
	void signupMailsACodeThatMakesTheCompany() throws Exception {
		String email = newEmail();
		Answer signup = call("POST", "signup", signupBody(encode(email), "https://shop.example.com:8443/about"), "Origin", "https://shop.example.com");
		assertEquals("{}", ok(signup).toString());
		assertEquals("https://shop.example.com", signup.response().headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		JSONObject verified = ok(verify(email, code(email)));
		Document user = storage.users.find(Filters.eq("id", verified.getString("uid"))).first();
		assertEquals(email, user.getString("name"));
		// The owner created by signup gets authority 0.
		assertEquals(0, user.getInteger("authority"));
		Document rp = storage.relyingparty.find(Filters.eq("_id", verified.getString("rpId"))).first();
		assertEquals("https://shop.example.com:8443", rp.getString("origin"));
		Document company = storage.company.find(Filters.eq("_id", rp.getString("company"))).first();
		assertEquals(verified.getString("uid"), company.getString("owner"));
		assertEquals("Asia/Taipei", company.getString("timezone"));
	}

	@Test
	void aFailingCheckAnswersItsStatusAndCode() throws Exception {
		// A raw, un-encoded email is refused as a wrong user name; every successful call passes
		// the email through encode.
		assertError(call("POST", "signup", signupBody("owner@example.com", "https://shop.example.com")), 400, 1002, "error_wrong_user_name");
		assertError(call("POST", "signup", signupBody(encode(newEmail()), "shop")), 400, 1002, "error_wrong_URL");
		JSONObject noCountry = signupBody(encode(newEmail()), "https://shop.example.com");
		noCountry.remove("country");
		assertError(call("POST", "signup", noCountry), 400, 1002, "error_wrong_country");
		JSONObject response = new JSONObject().put("clientDataJSON", "e30").put("authenticatorData", "AA==").put("signature", "AA==");
		// A result body with a response but no identifying token or id is refused with 3900 before
		// its contents are checked.
		assertError(call("POST", "assertion/result", new JSONObject().put("response", response)), 400, 3900, "error_assertion_id_missing");
	}

	@Test
	void aWrongExpiredOrUsedCodeIsRefused() throws Exception {
		String email = newEmail();
		ok(call("POST", "signup", signupBody(encode(email), "https://shop.example.com")));
		int code = code(email);
		// Adds one to the real code and wraps 999999 to 100000, so the wrong code stays six
		// digits: 123456 becomes 123457.
		assertError(verify(email, code == 999999 ? 100000 : code + 1), 500, 8000, "error_verification_code_is_incorrect");
		// Moving expires 1 ms into the past makes even the correct code fail. Pushing it 60 s
		// ahead lets the same code pass, and a second use then fails, so a successful verify
		// consumes the code.
		storage.temp.updateOne(Filters.eq("email", email), Updates.set("expires", System.currentTimeMillis() - 1));
		assertError(verify(email, code), 500, 8000, "error_verification_code_is_incorrect");
		storage.temp.updateOne(Filters.eq("email", email), Updates.set("expires", System.currentTimeMillis() + 60000));
		ok(verify(email, code));
		assertError(verify(email, code), 500, 8000, "error_verification_code_is_incorrect");
	}

	@Test
	void aSignedUpEmailCannotSignUpAgain() throws Exception {
		JSONObject owner = owner("https://shop.example.com");
		assertError(call("POST", "signup", signupBody(encode(owner.getString("email")), "https://shop.example.com")), 500, 7000, "error_user_duplicate");
		// The refused duplicate signup leaves the existing owner's temp entry marked verified.
		assertTrue(storage.temp.find(Filters.eq("email", owner.getString("email"))).first().getBoolean("verified"));
	}
}
