package demo.webauthn.data.validator;

import java.util.Base64;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class Base64Validator implements ConstraintValidator<IsBase64, String> {

    @Override
    public void initialize(IsBase64 parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (value == null) return true;
            Base64.getDecoder().decode(value);
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }
}
