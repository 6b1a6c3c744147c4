/*
 * Holds a credential registration result parsed from JSON. It keeps id, rawId and type as strings,
 * the response and metadata as JSON objects, and several further strings plus a resident-key flag.
 * Only id, rawId and type carry constraints, so validation says nothing about the other fields,
 * which callers read through the getters.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64Url;

import javax.validation.constraints.NotBlank;

import org.json.JSONObject;

public class AttestationResult {
  @NotBlank(message = "error_invalid_key_id")
  @IsBase64Url(message = "error_invalid_key_id")
  private String id;

  @NotBlank(message = "error_invalid_key_id_data")
  @IsBase64Url(message = "error_invalid_key_id_data")
  private String rawId;

  @NotBlank(message = "error_attestation_invalid_type")
  private String type;

  /**
   * Kept as the nested JSON object without further parsing. getJSONObject throws JSONException if
   * the value under response is not an object.
   */
  private JSONObject response;

  private String attestationObject;

  private String clientDataJSON;

  private JSONObject metadata;

  private String rpId;

  private String userName;

  /**
   * Because the field is primitive, it reads false both when the key is absent and when the key is
   * sent as false, and callers cannot tell the two apart.
   */
  private boolean residentKey;

  /**
   * Each key is optional and read independently, so a missing key leaves its field at null or
   * false.
   */
  public AttestationResult(JSONObject obj) {
    if (obj.has("id")) {
      this.id = obj.getString("id");
    }
    if (obj.has("rawId")) {
      this.rawId = obj.getString("rawId");
    }
    if (obj.has("type")) {
      this.type = obj.getString("type");
    }
    if (obj.has("response")) {
      this.response = obj.getJSONObject("response");
    }
    if (obj.has("attestationObject")) {
      this.attestationObject = obj.getString("attestationObject");
    }
    if (obj.has("clientDataJSON")) {
      this.clientDataJSON = obj.getString("clientDataJSON");
    }
    if (obj.has("metadata")) {
      this.metadata = obj.getJSONObject("metadata");
    }
    if (obj.has("rpId")) {
      this.rpId = obj.getString("rpId");
    }
    if (obj.has("userName")) {
      this.userName = obj.getString("userName");
    }
    if (obj.has("residentKey")) {
      this.residentKey = obj.getBoolean("residentKey");
    }
  }

  public String getId() {
    return this.id;
  }

  public String getRawId() {
    return this.rawId;
  }

  public String getType() {
    return this.type;
  }

  public JSONObject getResponse() {
    return this.response;
  }

  public String getAttestationObject() {
    return this.attestationObject;
  }

  public String getClientDataJSON() {
    return this.clientDataJSON;
  }

  public JSONObject getMetadata() {
    return this.metadata;
  }

  public String getRpId() {
    return this.rpId;
  }

  public String getUserName() {
    return this.userName;
  }

  public boolean getResidentKey() {
    return this.residentKey;
  }

  public AttestationResult() {}
}
