/*
 * Carries an update to a relying party's configuration: its rpId, a non-blank name and a
 * packageNames JSON object, all read from a JSON body.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;
import demo.webauthn.data.validator.IsValidPackageName;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONObject;

public class ConfigurationRpPatch {
  @NotBlank(message = "error_invalid_rp_id")
  @Size(min = 1, message = "error_invalid_rp_id")
  @IsMongoId(message = "error_invalid_rp_id")
  private String rpId;

  @NotBlank(message = "error_invalid_rp_name")
  @Size(min = 1, message = "error_invalid_rp_name")
  private String name;

  /**
   * The constraint applies to the whole JSON object, not to each entry inside it.
   */
  @IsValidPackageName private JSONObject packageNames;

  public ConfigurationRpPatch(JSONObject obj) {
    if (obj.has("rpId")) {
      this.rpId = obj.getString("rpId");
    }
    if (obj.has("name")) {
      this.name = obj.getString("name");
    }
    // getJSONObject throws JSONException when packageNames is present but is not an object, such
    // as an array.
    if (obj.has("packageNames")) {
      this.packageNames = obj.getJSONObject("packageNames");
    }
  }

  public String getRpId() {
    return this.rpId;
  }

  public String getName() {
    return this.name;
  }

  public JSONObject getPackageNames() {
    return this.packageNames;
  }
}
