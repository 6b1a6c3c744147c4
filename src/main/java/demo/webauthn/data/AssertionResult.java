/*
 * Carries the parts of an assertion response. The optional token and the credential id are read
 * from the top level, while clientDataJSON, authenticatorData, signature and userHandle are read
 * from a nested response object. Instances come from a JSON body or from the six-argument
 * constructor, and the getters return the strings as stored. The NotBlank constraints on id,
 * clientDataJSON, authenticatorData and signature reject null or blank values only once a Bean
 * Validation validator runs.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64;
import demo.webauthn.data.validator.IsBase64Url;
import demo.webauthn.data.validator.IsEmptyOrBase64Encoded;
import demo.webauthn.data.validator.IsValidToken;
import demo.webauthn.data.validator.NullOrNotBlank;

import javax.validation.constraints.NotBlank;

import org.json.JSONObject;

public class AssertionResult {
  @NullOrNotBlank(message = "error_wrong_qrcode_token")
  @IsValidToken(message = "error_wrong_qrcode_token")
  private String token;

  @NotBlank(message = "error_assertion_id_missing")
  @IsBase64Url(message = "error_assertion_invalid_id_type")
  private String id;

  @NotBlank(message = "error_assertion_clientDataJSON_missing")
  @IsBase64Url(message = "error_assertion_invalid_clientDataJSON")
  private String clientDataJSON;

  @NotBlank(message = "error_assertion_authenticatorData_missing")
  @IsBase64(message = "error_assertion_invalid_authenticatorData")
  private String authenticatorData;

  @NotBlank(message = "error_assertion_signature_missing")
  @IsBase64(message = "error_assertion_invalid_signature")
  private String signature;

  @IsEmptyOrBase64Encoded(message = "error_assertion_invalid_userHandle")
  private String userHandle;

  public AssertionResult(JSONObject obj) {
    if (obj.has("token")) {
      this.token = obj.getString("token");
    }
    if (obj.has("id")) {
      this.id = obj.getString("id");
    }
    if (obj.has("response")) {
      // The cast throws ClassCastException when response is present but is not a JSON object. When
      // response is absent, all four response fields stay null, and the three with @NotBlank among
      // them fail validation as missing.
      JSONObject response = (JSONObject) obj.get("response");
      if (response.has("clientDataJSON")) {
        this.clientDataJSON = response.getString("clientDataJSON");
      }
      if (response.has("authenticatorData")) {
        this.authenticatorData = response.getString("authenticatorData");
      }
      if (response.has("signature")) {
        this.signature = response.getString("signature");
      }
      if (response.has("userHandle")) {
        this.userHandle = response.getString("userHandle");
      }
    }
  }

  /**
   * Takes the response fields as flat arguments rather than nested ones. All six parameters are
   * Strings, so swapping two of them still compiles.
   */
  public AssertionResult(
      String token,
      String id,
      String clientDataJSON,
      String authenticatorData,
      String signature,
      String userHandle) {
    this.token = token;
    this.id = id;
    this.clientDataJSON = clientDataJSON;
    this.authenticatorData = authenticatorData;
    this.signature = signature;
    this.userHandle = userHandle;
  }

  public String getToken() {
    return this.token;
  }

  public String getId() {
    return this.id;
  }

  public String getClientDataJSON() {
    return this.clientDataJSON;
  }

  public String getAuthenticatorData() {
    return this.authenticatorData;
  }

  public String getSignature() {
    return this.signature;
  }

  public String getUserHandle() {
    return this.userHandle;
  }

  public AssertionResult() {}
}
