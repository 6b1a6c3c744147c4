/*
 * Validates a base64url string whose decoded text must look like an email address; null is
 * accepted and any decode or matching failure yields false.
 */
package demo.webauthn.data.validator;

import java.util.Base64;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class Base64edEmailValidator implements ConstraintValidator<IsBase64EncodedEmail, String> {

    @Override
    public void initialize(IsBase64EncodedEmail parameters) {
    }
    private static final Pattern EMAIL = Pattern.compile("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (value == null) return true;
            // Bytes are turned into text with the platform default charset before matching.
            String email =  new String(java.util.Base64.getUrlDecoder().decode(value));
            return EMAIL.matcher(email).matches();
        } catch (IllegalArgumentException iae) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
