/*
 * Accepts null, the empty string, or text that the standard Base64 decoder can decode; anything
 * else is rejected.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;

import java.util.Base64;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EmptyOrBase64Validator implements ConstraintValidator<IsEmptyOrBase64Encoded, String> {

    @Override
    public void initialize(IsEmptyOrBase64Encoded parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (Strings.isNullOrEmpty(value)) return true;
            // The standard alphabet uses '+' and '/', so URL-safe characters such as '-' or '_'
            // make decode throw and the value fail.
            Base64.getDecoder().decode(value);
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }
}
