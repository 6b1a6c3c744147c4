/*
 * Carries a change to one registered user's state: the relying party's rpId, the user's uid and
 * the new state number, all read from a JSON body.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64Url;
import demo.webauthn.data.validator.IsMongoId;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.json.JSONObject;

public class RegisteredUsersStatePatch {
  @NotBlank(message = "error_invalid_rp_id")
  @IsMongoId(message = "error_invalid_rp_id")
  private String rpId;

  @NotBlank(message = "error_invalid_user_id")
  @IsBase64Url(message = "error_invalid_user_id")
  private String uid;

  /**
   * Only 0 and 1 pass. Because the field is an int, a body without userState leaves it at 0, which
   * passes, while a value of 2 fails with error_wrong_user_state.
   */
  @Min(value = 0, message = "error_wrong_user_state")
  @Max(value = 1, message = "error_wrong_user_state")
  private int userState;

  public RegisteredUsersStatePatch(JSONObject obj) {
    if (obj.has("rpId")) {
      this.rpId = obj.getString("rpId");
    }
    if (obj.has("uid")) {
      this.uid = obj.getString("uid");
    }
    if (obj.has("userState")) {
      this.userState = obj.getInt("userState");
    }
  }

  public int getUserState() {
    return this.userState;
  }

  public String getUid() {
    return this.uid;
  }

  public String getRpId() {
    return this.rpId;
  }
}
