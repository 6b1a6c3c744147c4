/*
 * Accepts a string when the URL-safe Base64 decoder can decode it, and also accepts null.
 */
package demo.webauthn.data.validator;

import java.util.Base64;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class Base64UrlValidator implements ConstraintValidator<IsBase64Url, String> {

    @Override
    public void initialize(IsBase64Url parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            // Null passes here so that a separate not-blank constraint, where present, decides on
            // missing values.
            if (value == null) return true;
            // The URL-safe alphabet uses '-' and '_', so '+' or '/' makes decode throw and the
            // value fail.
            java.util.Base64.getUrlDecoder().decode(value);
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }
}
