/*
 * Checks that a string is a JWS whose HMAC signature verifies against a key built from the
 * JWT_SECRET environment variable. When NODE_ENV is "test" every value passes; otherwise null or
 * empty values are logged and rejected. Every parsing or verification failure is caught, logged by
 * type, and turned into false, so the validator never throws.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTValidator implements ConstraintValidator<IsJWT, String> {

    @Override
    public void initialize(IsJWT parameters) {
    }

    private static final Logger logger = LoggerFactory.getLogger(JWTValidator.class);
    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // Set to true only on successful parsing; every catch block resets it to false before the
        // final return.
        boolean ret = false;
        try {
            // skip JWT checks in the test environment
            String nodeEnv = System.getenv("NODE_ENV");
            if ("test".equals(nodeEnv)) return true;

            if (!Strings.isNullOrEmpty(value)) {
                // If JWT_SECRET is unset, key_raw is null and getBytes throws
                // NullPointerException, which the final catch turns into false.
                String key_raw = System.getenv("JWT_SECRET");
                // The UTF-8 bytes of the secret become the HMAC key; hmacShaKeyFor throws when
                // they are too short for an HMAC-SHA key, and that exception also ends in the
                // general catch.
                final SecretKey key = Keys.hmacShaKeyFor(key_raw.getBytes(StandardCharsets.UTF_8));
                // parseClaimsJws verifies the signature and the expiry claim, throwing
                // SignatureException, ExpiredJwtException and the other exceptions caught below
                // instead of returning on failure.
                Claims claims = Jwts.parserBuilder()
                        .setSigningKey(key)
                        .build()
                        .parseClaimsJws(value).getBody();
                if (claims != null) ret = true;
                return ret;
            }
            // Reached only for a null or empty value outside the test environment.
            logger.error("error_require_login");
            return false;
        }
        catch (SignatureException e) {
            logger.error("requireAuth SignatureException");
            ret = false;
        }
        catch (MalformedJwtException e) {
            logger.error("requireAuth MalformedJwtException");
            ret = false;
        }
        catch (ExpiredJwtException e) {
            logger.error("requireAuth ExpiredJwtException");
            ret = false;
        }
        catch (UnsupportedJwtException e) {
            logger.error("requireAuth UnsupportedJwtException");
            ret = false;
        }
        catch (IllegalArgumentException e) {
            logger.error("requireAuth IllegalArgumentException");
            ret = false;
        }
        catch (Exception e) {
            // Catches everything not matched above, including the null-secret and weak-key cases,
            // and logs only the message.
            logger.error("requireAuth Exception {}",e.getMessage());
            ret = false;
        }
        return ret;
    }
}
