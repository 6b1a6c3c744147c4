/*
 * Holds the rpId for an API key update, read from the rpId key of a JSON body. An absent key
 * leaves it null, which @NotBlank rejects when the object is validated.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONObject;

public class OperationApikeyPatch {
  @NotBlank(message = "error_invalid_rp_id")
  @Size(min = 1, message = "error_invalid_rp_id")
  @IsMongoId(message = "error_invalid_rp_id")
  private String rpId;

  public OperationApikeyPatch(JSONObject obj) {
    if (obj.has("rpId")) {
      this.rpId = obj.getString("rpId");
    }
  }

  public String getRpId() {
    return this.rpId;
  }
}
