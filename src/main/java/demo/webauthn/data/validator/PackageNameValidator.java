/*
 * Validates a JSON object that maps Android package names to arrays of signing-certificate
 * fingerprints. Each key must pass the host-name check and every fingerprint of that key must be
 * colon-separated hex pairs. The first failure replaces the default violation with a specific
 * message key and stops, while a null object passes.
 */
package demo.webauthn.data.validator;

import com.google.common.net.InternetDomainName;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.glassfish.jersey.internal.guava.InetAddresses;
import org.json.JSONObject;

public class PackageNameValidator implements ConstraintValidator<IsValidPackageName, JSONObject> {

    @Override
    public void initialize(IsValidPackageName parameters) {
    }

    private boolean isValidHostname(String name){
        return InetAddresses.isUriInetAddress(name) || InternetDomainName.isValid(name);
    }

    /**
     * Example: "AB:cd:01" passes; "ABC:D" fails on a three-character part and "ABCD" fails for
     * lacking a colon.
     */
    private boolean checkAndroidFPAvaliable(String fp) {
        // The pattern allows only hex digits and colons, so spaces or other characters fail before
        // splitting.
        Pattern FP = Pattern.compile("^[a-f0-9:]+$", Pattern.CASE_INSENSITIVE);
        Pattern TWO_DIGITS_HEX = Pattern.compile("^[0-9a-f]{2}", Pattern.CASE_INSENSITIVE);

        if (!FP.matcher(fp).matches()) {
            return false;
        }
        if (!fp.contains(":")) {
            return false;
        }
        String[] _fp = fp.trim().split(":");
        for (String f : _fp) {
            if (f.length() != 2) {
                return false;
            }
            if (!TWO_DIGITS_HEX.matcher(f).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries a strict pattern of dotted labels ending in a two-to-six-letter suffix, then falls
     * back to InternetDomainName, so "com.example.app" passes through the fallback.
     */
    private boolean checkHostName(String host) {
        try {
            String regex = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
            Pattern regHostName = Pattern.compile(regex);
            if (regHostName.matcher(host).matches()) return true;
            return InternetDomainName.isValid(host);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isValid(JSONObject value, ConstraintValidatorContext cxt) {
        try {
            if (value == null) return true;
            // Only the custom message keys added below are reported, never the annotation's
            // default message.
            cxt.disableDefaultConstraintViolation();

            Iterator<String> packageNameArray = value.keys();

            while (packageNameArray.hasNext()) {
                String pkgName = packageNameArray.next();
                if (!checkHostName(pkgName)) {
                    cxt.buildConstraintViolationWithTemplate("error_wrong_android_package_name").addConstraintViolation();
                    return false;
                }
                // getJSONArray throws if a key maps to something other than an array, and the
                // outer catch then returns false.
                List<String> fp = value.getJSONArray(pkgName).toList().stream().map(Object::toString).collect(Collectors.toList());

                for (String f : fp) {
                    if (!checkAndroidFPAvaliable(f)) {
                        cxt.buildConstraintViolationWithTemplate("error_wrong_android_sha256_cert_fingerprints").addConstraintViolation();
                        return false;
                    }
                }
            }
            return true;} catch (Exception iae) {
            return false;
        }
    }
}
