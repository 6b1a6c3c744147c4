package demo.webauthn.data.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The same check as EmptyOrBase64Validator: null and "" pass, as Base64 decodes "" anyway.
 */
public class Base64Validator implements ConstraintValidator<IsBase64, String> {

    private final EmptyOrBase64Validator check = new EmptyOrBase64Validator();

    @Override
    public void initialize(IsBase64 parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        return check.isValid(value, cxt);
    }
}
