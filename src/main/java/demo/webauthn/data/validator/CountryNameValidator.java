/*
 * Accepts a string only if ZoneId.of can parse it as a time-zone ID, such as "Europe/Paris", "UTC"
 * or "+02:00".
 */
package demo.webauthn.data.validator;

import java.time.ZoneId;
import java.time.zone.ZoneRulesException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CountryNameValidator implements ConstraintValidator<IsValidCountryName, String> {

    @Override
    public void initialize(IsValidCountryName parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            // Unknown or malformed IDs throw a DateTimeException and null throws
            // NullPointerException, so both give false.
            ZoneId.of(value);
            return true;
        } catch (java.time.DateTimeException | NullPointerException iae) {
            return false;
        }
    }
}
