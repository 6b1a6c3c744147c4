package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;

import stubs.MongoStandIn;
import stubs.SendGridStandIn;

/**
 * Starts the stand-ins and EmbeddedServer once for all tests, and calls the API over HTTP as a
 * client would.
 */
abstract class ApiTest {
	/**
	 * Origin given to each SoftwareAuthenticator; registerAKey expects rp id localhost to match
	 * it.
	 */
	static final String PORTAL = "https://localhost:8443";
	static final Path MAILS = Path.of("target", "test-mails");
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Not final: MailTest stops this server and starts a new one in its place.
	 */
	static HttpServer sendGrid;
	static final MongoDBRegistrationStorage storage;

	static {
		try {
			MongoStandIn.start(27117);
			sendGrid = SendGridStandIn.start(8125, MAILS, System.getenv("SENDGRID_API_KEY"));
			if (!Files.exists(Path.of("at-iot.p12"))) {
				new ProcessBuilder("keytool", "-genkeypair", "-alias", "at-iot", "-keyalg", "RSA", "-dname", "CN=localhost",
						"-storetype", "PKCS12", "-keystore", "at-iot.p12", "-storepass", "<keystore-password>").inheritIO().start().waitFor();
			}
			// Not a lambda: its body would wait for this class's initialization.
			Thread server = new Thread() {
				@Override
				public void run() {
					try {
						EmbeddedServer.main(new String[0]);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			// A daemon thread, so the server does not keep the JVM alive after the tests.
			server.setDaemon(true);
			server.start();
			// Polls until a socket opens: 302 attempts with 100 ms sleeps between them, about 30
			// s, before the last connection error is rethrown and class initialization fails.
			for (int tries = 0; ; tries++) {
				try (Socket socket = new Socket("127.0.0.1", 8000)) {
					break;
				} catch (Exception e) {
					if (tries > 300) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			// Taken after the port check so that tests share the server's own storage object and
			// its collections.
			storage = WebAuthnServer.getInstance().mongoStorage;
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	record Answer(int status, JSONObject json, HttpResponse<String> response) {}

	/**
	 * headers: name, value, name, value...
	 */
	static Answer call(String method, String path, Object body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8000/at/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
		// Headers come in name, value pairs; an odd count runs past the array's end.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Every answer, errors included, must have a JSON object body, or JSONObject's constructor
		// throws.
		return new Answer(response.statusCode(), new JSONObject(response.body()), response);
	}

	static JSONObject ok(Answer answer) {
		assertEquals(200, answer.status(), answer.json().toString());
		return answer.json();
	}

	static void assertError(Answer answer, int status, int code, String message) {
		assertEquals(message, answer.json().getString("message"));
		assertEquals(status, answer.status());
		assertEquals(code, answer.json().getInt("code"));
	}

	static String encode(String email) {
		// Unpadded base64url, the form the tests send emails in; 3 bytes give 4 characters and 4
		// bytes give 6, with no trailing =.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8));
	}

	static String newEmail() {
		// The first 8 characters of a random UUID are hex digits, so each call gives a new address
		// with no hyphen.
		return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/**
	 * The newest mail whose first recipient is the address; every mail to it is removed.
	 */
	static JSONObject mailTo(String email) throws Exception {
		JSONObject newest = null;
		FileTime newestTime = null;
		try (Stream<Path> files = Files.list(MAILS)) {
			for (Path file : files.toList()) {
				JSONObject mail = new JSONObject(Files.readString(file));
				// Matches on the first entry of the first personalization's to list only; later
				// recipients are not looked at.
				if (mail.getJSONArray("personalizations").getJSONObject(0).getJSONArray("to").getJSONObject(0).getString("email").equals(email)) {
					FileTime time = Files.getLastModifiedTime(file);
					if (newest == null || time.compareTo(newestTime) > 0) {
						newest = mail;
						newestTime = time;
					}
					// Every mail to the address is deleted, not only the newest, so a later call
					// finds only mail sent after it.
					Files.delete(file);
				}
			}
		}
		assertNotNull(newest, "no mail to " + email);
		return newest;
	}

	static String text(JSONObject mail) {
		return mail.getJSONArray("content").getJSONObject(0).getString("value");
	}

	static int code(String email) throws Exception {
		// Takes six digits after either an opening bracket or "code is "; for example "code is
		// 123456" gives 123456.
		Matcher matcher = Pattern.compile("(?:\\[|code is )(\\d{6})").matcher(text(mailTo(email)));
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	static Answer verify(String email, int code) throws Exception {
		return call("POST", "attestation/verificationCode", new JSONObject().put("signupEmail", encode(email)).put("veriCode", code));
	}

	static JSONObject signupBody(String signupEmail, String website) {
		return new JSONObject().put("signupEmail", signupEmail).put("company", "Acme").put("country", "Asia/Taipei").put("companyWebsite", website);
	}

	/**
	 * An Authorization header with a JWT for the uid, signed as the server signs sessions.
	 */
	static String session(String uid, long validFor) {
		// Same subject and HMAC key from JWT_SECRET as the server's tokens; validFor is
		// milliseconds added to now.
		return "Bearer " + Jwts.builder().setSubject(uid).setExpiration(new Date(System.currentTimeMillis() + validFor))
				.signWith(Keys.hmacShaKeyFor(System.getenv("JWT_SECRET").getBytes(StandardCharsets.UTF_8))).compact();
	}

	/**
	 * Signs up a company and enters the mailed code: {uid, rpId, email}.
	 */
	static JSONObject owner(String website) throws Exception {
		String email = newEmail();
		ok(call("POST", "signup", signupBody(encode(email), website)));
		// The code must be read from the mail before verify can be called; the verify answer is
		// returned with email added.
		return ok(verify(email, code(email))).put("email", email);
	}

	/**
	 * attestation/options and attestation/result for the email: {credentialId, uid}.
	 */
	static JSONObject register(SoftwareAuthenticator authenticator, String email, String... headers) throws Exception {
		JSONObject options = ok(call("POST", "attestation/options", new JSONObject().put("signupEmail", encode(email))
				.put("authenticatorAttachment", "cross-platform"), headers));
		return ok(call("POST", "attestation/result", authenticator.register(options), headers));
	}

	static Answer login(SoftwareAuthenticator authenticator, String email, String... headers) throws Exception {
		JSONObject options = ok(call("POST", "assertion/options", new JSONObject().put("email", encode(email)), headers));
		return call("POST", "assertion/result", authenticator.login(options), headers);
	}

	/**
	 * An owner with a key, logged in: {uid, rpId, email, session}, session being the
	 * Authorization header's value.
	 */
	static JSONObject loggedInOwner(String website) throws Exception {
		JSONObject owner = owner(website);
		SoftwareAuthenticator authenticator = new SoftwareAuthenticator(PORTAL);
		register(authenticator, owner.getString("email"));
		return owner.put("session", "Bearer " + ok(login(authenticator, owner.getString("email"))).getString("token"));
	}
}
