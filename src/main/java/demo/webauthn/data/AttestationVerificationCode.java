/*
 * Carries the numeric verification code and the signup email sent to confirm a registration, built
 * either from a JSON body or from two arguments.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64EncodedEmail;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.json.JSONObject;

public class AttestationVerificationCode {
  @Min(value = 100000, message = "error_verification_code_is_incorrect")
  @Max(value = 999999, message = "error_verification_code_is_incorrect")
  private int veriCode;

  @NotBlank(message = "error_wrong_email_token")
  @IsBase64EncodedEmail(message = "error_wrong_email_token")
  private String signupEmail;

  public AttestationVerificationCode(JSONObject obj) {
    if (obj.has("veriCode")) {
      veriCode = obj.getInt("veriCode");
    }
    if (obj.has("signupEmail")) {
      signupEmail = obj.getString("signupEmail");
    }
  }

  public AttestationVerificationCode(int veriCode, String signupEmail) {
    this.veriCode = veriCode;
    this.signupEmail = signupEmail;
  }

  public int getVeriCode() {
    return this.veriCode;
  }

  public String getSignupEmail() {
    return this.signupEmail;
  }
}
