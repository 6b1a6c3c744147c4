/*
 * Accepts a string only when a document with that _id exists in the relyingparty collection of the
 * shared server storage. The check runs a database query on every validation, and any exception
 * during the lookup counts as invalid.
 */
package demo.webauthn.data.validator;

import com.mongodb.client.model.Filters;

import demo.webauthn.WebAuthnServer;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoIdValidator implements ConstraintValidator<IsMongoId, String> {

    @Override
    public void initialize(IsMongoId parameters) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            // The value is compared as a plain string, so the match works only for documents whose
            // _id is stored as that string.
            Bson filter = Filters.eq("_id", value);
            Document relyingparty = WebAuthnServer.getInstance().mongoStorage.relyingparty.find(filter).first();
            return relyingparty != null;
        } catch (Exception iae) {
            return false;
        }
    }
}
