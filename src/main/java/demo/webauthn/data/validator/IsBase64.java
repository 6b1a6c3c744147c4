/*
 * Declares a constraint checked by Base64Validator, which only forwards to EmptyOrBase64Validator,
 * so it accepts the same values as IsEmptyOrBase64Encoded.
 */
package demo.webauthn.data.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Documented
@Constraint(validatedBy = Base64Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsBase64 {
    // Failures default to the generic error_missing_parameters key.
    String message() default "error_missing_parameters";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
