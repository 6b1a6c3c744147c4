/*
 * Holds the base64url-encoded user ID of a registration; its bean-validation constraints reject a
 * blank ID or one that fails base64url decoding, both reported as error_invalid_user_id.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsBase64Url;

import javax.validation.constraints.NotBlank;

public class registeredUsers_customer {


    /*
    The User ID associated with this registration, base64url encoded.
    */
    @NotBlank(message = "error_invalid_user_id")
    @IsBase64Url(message = "error_invalid_user_id")
    private String uid;

    public registeredUsers_customer(String uid) {
        this.uid = uid;
    }
    public String getUid() {
        return uid;
    }
}
