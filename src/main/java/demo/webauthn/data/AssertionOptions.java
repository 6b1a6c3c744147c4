/*
 * Holds the three optional string inputs used to start an assertion, filled either from a parsed
 * JSON request body or passed in directly, and exposes them through getters. The constraint
 * annotations and their message keys take effect only when a Bean Validation validator is run on
 * an instance, because neither constructor checks anything.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64EncodedEmail;
import demo.webauthn.data.validator.IsStringPredefined;
import demo.webauthn.data.validator.IsValidToken;
import demo.webauthn.data.validator.NullOrNotBlank;

import org.json.JSONObject;

public class AssertionOptions {
  @NullOrNotBlank(message = "error_wrong_user_name")
  @IsBase64EncodedEmail(message = "error_wrong_user_name")
  private String email;

  @NullOrNotBlank(message = "error_wrong_qrcode_token 1")
  @IsValidToken(message = "error_wrong_qrcode_token 2")
  private String token;

  @NullOrNotBlank(message = "error_wrong_authenticator_selection_user_verification 1")
  @IsStringPredefined(message = "error_wrong_authenticator_selection_user_verification 2")
  private String uv;

  /**
   * Copies each key only when it is present, so an absent key leaves its field null. A present key
   * whose value is not a string makes getString throw JSONException.
   */
  public AssertionOptions(JSONObject obj) {
    if (obj.has("email")) {
      this.email = obj.getString("email");
    }
    if (obj.has("token")) {
      this.token = obj.getString("token");
    }
    if (obj.has("uv")) {
      this.uv = obj.getString("uv");
    }
  }

  public AssertionOptions(String email, String token, String uv) {
    this.email = email;
    this.token = token;
    this.uv = uv;
  }

  public String getEmail() {
    return this.email;
  }

  public String getToken() {
    return this.token;
  }

  public String getUv() {
    return this.uv;
  }

  public AssertionOptions() {}
}
