/*
 * Holds the signup email and the authenticator attachment choice sent to begin a registration,
 * taken either from a JSON body or from two strings. Both are optional when parsed and are checked
 * against their constraints only when validation runs.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsAttachmentPredefined;
import demo.webauthn.data.validator.IsBase64EncodedEmail;
import demo.webauthn.data.validator.NullOrNotBlank;

import org.json.JSONObject;

public class AttestationOptions {
  @NullOrNotBlank(message = "error_wrong_user_name")
  @IsBase64EncodedEmail(message = "error_wrong_user_name")
  private String signupEmail;

  @NullOrNotBlank(message = "error_wrong_authenticator_selection_attachment")
  @IsAttachmentPredefined(message = "error_wrong_authenticator_selection_attachment")
  private String authenticatorAttachment;

  /**
   * Keys are matched exactly, so a body that sends email instead of signupEmail leaves signupEmail
   * null.
   */
  public AttestationOptions(JSONObject obj) {
    if (obj.has("signupEmail")) {
      this.signupEmail = obj.getString("signupEmail");
    }
    if (obj.has("authenticatorAttachment")) {
      this.authenticatorAttachment = obj.getString("authenticatorAttachment");
    }
  }

  public AttestationOptions(String signupEmail, String authenticatorAttachment) {
    this.signupEmail = signupEmail;
    this.authenticatorAttachment = authenticatorAttachment;
  }

  public String getSignupEmail() {
    return this.signupEmail;
  }

  public String getAuthenticatorAttachment() {
    return this.authenticatorAttachment;
  }

  public AttestationOptions() {}
}
