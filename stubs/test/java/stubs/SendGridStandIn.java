// Stand-in for SendGrid's mail API (a server): takes POST /v3/mail/send with the API key as a
// Bearer token, checks that the mail has from, subject, content and a recipient, and writes the
// mail's JSON to a new file in a folder instead of sending it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendGridStandIn {
	public static HttpServer start(int port, Path folder, String key) throws IOException {
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v3/mail/send", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405);
			} else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401);
			} else if (!complete(body)) {
				answer(exchange, 400);
			} else {
				Files.writeString(Files.createTempFile(folder, "mail-", ".json"), body);
				answer(exchange, 202);
			}
		});
		server.start();
		return server;
	}

	private static boolean complete(String body) {
		try {
			JSONObject mail = new JSONObject(body);
			JSONArray personalizations = mail.getJSONArray("personalizations");
			boolean addressed = false;
			for (int i = 0; i < personalizations.length(); i++) {
				JSONArray to = personalizations.getJSONObject(i).optJSONArray("to");
				addressed |= to != null && to.length() > 0 && !to.getJSONObject(0).optString("email").isEmpty();
			}
			return addressed && !mail.getJSONObject("from").optString("email").isEmpty()
					&& !mail.optString("subject").isEmpty() && mail.getJSONArray("content").length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	private static void answer(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]), System.getenv("SENDGRID_API_KEY"));
	}
}
