// Stand-in for the one type this project uses from the maker's WebAuthn library, which no
// registry serves: the checked exception that Config.initConfigs and sendMail.init declare.
package com.authentrend.webauthn.extension.appid;

public class InvalidAppIdException extends Exception {
	public InvalidAppIdException(String message) {
		super(message);
	}
}
