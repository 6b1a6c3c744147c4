/*
 * Accepts a string only when it exactly equals one of the two attachment names in the list; null
 * is rejected.
 */
package demo.webauthn.data.validator;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class AttachmentPredefinedValidator implements ConstraintValidator<IsAttachmentPredefined, String> {

    /**
     * Comparison is case-sensitive, so "Platform" or " platform" fails.
     */
    String[] attachment = { "cross-platform", "platform" };

    @Override
    public void initialize(IsAttachmentPredefined parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // null value is rejected
        if (!(value instanceof  String)) {
            return false;
        }
        return Arrays.stream(attachment).anyMatch(value::equals);
    }
}
