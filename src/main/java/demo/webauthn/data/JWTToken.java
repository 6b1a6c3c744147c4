/*
 * Wraps one token string, read from the token key of a JSON body or passed in directly, with a
 * single constraint that is checked only at validation time.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsJWT;

import org.json.JSONObject;

public class JWTToken {
  @IsJWT(message = "error_invalid_session")
  private String token;

  public JWTToken(JSONObject obj) {
    if (obj.has("token")) {
      this.token = obj.getString("token");
    }
  }

  public JWTToken(String token) {
    this.token = token;
  }

  public String getToken() {
    return this.token;
  }

  public JWTToken() {}
}
