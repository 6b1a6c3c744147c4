/*
 * Validates an ID of the form "<origin id>_<number>": the first part must be the _id of a document
 * in the rpalloworigins collection, and the second must be at least 13 digits. Null or empty
 * input, a wrong shape, or any lookup exception is rejected.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;
import com.mongodb.client.model.Filters;

import demo.webauthn.WebAuthnServer;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.bson.Document;
import org.bson.conversions.Bson;

public class SubdomainIdValidator implements ConstraintValidator<IsValidSubdomainId, String> {

    @Override
    public void initialize(IsValidSubdomainId parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (Strings.isNullOrEmpty(value)) return false;
            // "abc_1234567890123" splits into two parts and passes the shape check, while "a_b_c"
            // gives three parts and "abc_" gives one, because split drops the trailing empty part.
            String[] veri = value.split("_");
            if (veri.length != 2) return false;

            Bson filter = Filters.eq("_id", veri[0]);
            Document found = WebAuthnServer.getInstance().mongoStorage.rpalloworigins.find(filter).first();
            // The database lookup runs before the cheap digit checks, so malformed numbers still
            // cost one query.
            if (found == null || (veri[1].length() < 13) || !veri[1].matches("\\d+")) return false;

            return true;
        } catch (Exception iae) {
            return false;
        }
    }
}
