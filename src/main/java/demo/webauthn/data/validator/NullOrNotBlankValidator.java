/*
 * Implements NullOrNotBlank: an absent value passes, while a present one must hold at least one
 * non-whitespace character.
 */
package demo.webauthn.data.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NullOrNotBlankValidator implements ConstraintValidator<NullOrNotBlank, String> {

    @Override
    public void initialize(NullOrNotBlank parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // Examples: null passes, "" and "  " fail through isBlank, and " a " passes.
        return value == null || !value.isBlank();
    }
}
