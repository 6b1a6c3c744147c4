/*
 * Validates a time-stamped token: null or empty passes, and otherwise the length, an
 * epoch-millisecond field after the first underscore, and the character set are all checked.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.time.Instant;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class TokenValidator implements ConstraintValidator<IsValidToken, String> {

    @Override
    public void initialize(IsValidToken parameters) {
    }


    @Override
    public boolean isValid(String token, ConstraintValidatorContext constraintValidatorContext) {
        if (Strings.isNullOrEmpty(token))
            return true;
        String[] detail = token.split("_");
        // At least one underscore is required so that detail[1] exists.
        if (token.length() < 24 || token.length() > 136 || !(detail.length >= 2))
            return false;
        long ct = java.time.Instant.now().toEpochMilli();
        // tryParse returns null for non-numeric or out-of-range text instead of throwing.
        Number preToken = Longs.tryParse(detail[1]);
        // the token timestamp must lie within 15 minutes of now
        if (preToken == null || Double.isNaN(preToken.doubleValue()) || Math.abs(ct - preToken.doubleValue()) > 900000.0)
            return false;
        // The parts are rejoined and split into single characters, so this bounds the character
        // count; combined with the earlier checks, a token such as "abcdefghij_" plus a current
        // 13-digit millisecond value, which is 24 characters, passes.
        String[] postToken = String.join("_", detail).split("");
        if (postToken.length < 10 || postToken.length > 33) {
            return false;
        }
        // Each character must come from the URL-safe Base64 alphabet or be an underscore.
        for (String s : postToken) {
            if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".contains(s)) return false;
        }
        return true;
    }
}
