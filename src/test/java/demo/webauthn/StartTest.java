/*
 * Starts App as a Jersey application inside an embedded Jetty server and sends one real HTTP
 * request, so the wiring is tested beyond the in-process calls. It also checks that startup
 * created the expected indexes: a descending expires index on apikey and a 180-second TTL index on
 * registeroptions' createAt.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import demo.App;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest extends ApiTest {

	@Test
	void appServesTheApiInAServletContainer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector once
		// the server has started.
		Server server = new Server(0);
		new ServletContextHandler(server, "/").addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplication(new App()))), "/*");
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/signup"))
					.POST(HttpRequest.BodyPublishers.ofString(signupBody("owner@example.com", "https://shop.example.com").toString()))
					.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
			// Wraps the raw response as an Answer so assertError can check it; the un-encoded
			// email is refused just as in SignupTest.
			assertError(new Answer(response.statusCode(), new JSONObject(response.body()), response), 400, 1002, "error_wrong_user_name");
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop();
		}
	}

	/**
	 * CreateIndex makes the plain indexes; the TTL index comes from CheckChallenges.
	 */
	@Test
	void startMakesTheIndexes() {
		assertTrue(storage.apikey.listIndexes().into(new ArrayList<>()).stream()
				.anyMatch(index -> index.get("key", Document.class).equals(new Document("expires", -1))));
		Document ttl = storage.registeroptions.listIndexes().into(new ArrayList<>()).stream()
				.filter(index -> index.get("key", Document.class).containsKey("createAt")).findFirst().orElseThrow();
		// The stored option may decode as Integer or Long, so it is read through Number.
		assertEquals(180L, ((Number) ttl.get("expireAfterSeconds")).longValue());
	}
}
