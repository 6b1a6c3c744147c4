/*
 * Holds one signup request body, copied field by field from a JSON object and then checked through
 * the Bean Validation annotations on its fields, whose message keys name the error reported for
 * each field.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64EncodedEmail;
import demo.webauthn.data.validator.IsValidCountryName;

import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.URL;
import org.json.JSONObject;

/**
 * The signup body: the owner's email (base64url), the company, its country (a time-zone id) and
 * its website.
 */
public class AttestationSignup {
  @NotBlank(message = "error_wrong_user_name")
  @IsBase64EncodedEmail(message = "error_wrong_user_name")
  private String signupEmail;

  @NotBlank(message = "error_wrong_company_name")
  private String company;

  @IsValidCountryName(message = "error_wrong_country")
  private String country;

  @NotBlank(message = "error_wrong_URL")
  @URL(message = "error_wrong_URL")
  private String companyWebsite;

  /**
   * A key missing from obj leaves its field null, so the NotBlank checks on email, company and
   * website reject it; country carries no NotBlank.
   */
  public AttestationSignup(JSONObject obj) {
    if (obj.has("signupEmail")) {
      this.signupEmail = obj.getString("signupEmail");
    }
    if (obj.has("company")) {
      this.company = obj.getString("company");
    }
    if (obj.has("country")) {
      this.country = obj.getString("country");
    }
    if (obj.has("companyWebsite")) {
      this.companyWebsite = obj.getString("companyWebsite");
    }
  }

  public String getSignupEmail() {
    return this.signupEmail;
  }

  public String getCompany() {
    return this.company;
  }

  public String getCountry() {
    return this.country;
  }

  public String getCompanyWebsite() {
    return this.companyWebsite;
  }
}
