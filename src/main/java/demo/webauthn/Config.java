package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;

import java.security.cert.CertificateException;

/**
 * Reads the settings from the environment and starts the storage and mail singletons.
 */
public class Config {

	/**
	 * host[:port] of the portal; its origin is https:// and this.
	 */
	public static String SERVER_URL;

	public static String JWT_SECRET;

	public static void initConfigs() throws InvalidAppIdException, CertificateException {
		SERVER_URL = System.getenv("SERVER_URL");
		JWT_SECRET = System.getenv("JWT_SECRET");
		if (SERVER_URL == null || JWT_SECRET == null) {
			throw new IllegalStateException("SERVER_URL and JWT_SECRET must be set");
		}
		WebAuthnServer.init();
		sendMail.init();
	}

	/**
	 * The port in SERVER_URL, 443 where it names none.
	 */
	public static int getPort() {
		String url = System.getenv("SERVER_URL");
		int colon = url == null ? -1 : url.lastIndexOf(':');
		return colon < 0 ? 443 : Integer.parseInt(url.substring(colon + 1));
	}
}
