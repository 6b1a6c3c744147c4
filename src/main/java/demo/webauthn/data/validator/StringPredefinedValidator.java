/*
 * Accepts null or exactly one of the three user-verification preference strings, compared
 * case-sensitively.
 */
package demo.webauthn.data.validator;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class StringPredefinedValidator implements ConstraintValidator<IsStringPredefined, String> {

    String[] uv = { "preferred", "required","discouraged" };

    @Override
    public void initialize(IsStringPredefined parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // Null passes so that a missing value is left to other constraints or defaults.
        if  (value == null) return true;
        return Arrays.stream(uv).anyMatch(value::equals);
    }

    public static class IsBase64 {
    }
}
