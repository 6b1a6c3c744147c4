/*
 * Wraps the single rpId that identifies a relying party to look up, taken from a JSON body or a
 * string and required to be non-blank when validated.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONObject;

public class ConfigurationRpGet {
  @NotBlank(message = "error_invalid_rp_id")
  @Size(min = 1, message = "error_invalid_rp_id")
  @IsMongoId(message = "error_invalid_rp_id")
  private String rpId;

  public ConfigurationRpGet(JSONObject obj) {
    if (obj.has("rpId")) {
      this.rpId = obj.getString("rpId");
    }
  }

  public ConfigurationRpGet(String rpId) {
    this.rpId = rpId;
  }

  public String getRpId() {
    return this.rpId;
  }
}
