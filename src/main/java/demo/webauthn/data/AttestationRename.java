/*
 * Carries a request to give a stored credential a new display name, built from a JSON body or by
 * the no-argument constructor, which leaves every field null.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64EncodedEmail;
import demo.webauthn.data.validator.IsBase64Url;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONObject;

public class AttestationRename {
  @NotBlank(message = "error_invalid_key_id")
  @IsBase64Url(message = "error_invalid_key_id")
  private String credentialId;

  @Size(max = 49, message = "error_invalid_key_name")
  private String friendlyName;

  @IsBase64EncodedEmail(message = "error_wrong_email_token")
  private String signupEmail;

  public AttestationRename(JSONObject obj) {
    if (obj.has("credentialId")) {
      this.credentialId = obj.getString("credentialId");
    }
    if (obj.has("friendlyName")) {
      this.friendlyName = obj.getString("friendlyName");
    }
    if (obj.has("signupEmail")) {
      this.signupEmail = obj.getString("signupEmail");
    }
  }

  public String getCredentialId() {
    return this.credentialId;
  }

  public String getFriendlyName() {
    return this.friendlyName;
  }

  public String getSignupEmail() {
    return this.signupEmail;
  }

  public AttestationRename() {}
}
