/*
 * Acts as a JAX-RS application: getClasses gives the container CorsFilter to create, while
 * getSingletons first loads Config and then builds a WebAuthnRestResource, returning it with
 * MultiPartFeature in one set kept on the instance. Static status values are read through getters,
 * and isParsable tests whether a string is a decimal int.
 */
package demo;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;

import demo.webauthn.Config;
import demo.webauthn.WebAuthnRestResource;

import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebAuthn Demo Application
 */
public class App extends Application {

	private static final Logger logger = LoggerFactory.getLogger(App.class);

	public static final String OSName = System.getProperty("os.name");
	
	/**
	 * getSingletons adds to this same set on each call rather than building a new one.
	 */
	private Set<Object> singletons = new HashSet<Object>();

	@Override
    public Set<Class<?>> getClasses() {
		return new HashSet<Class<?>>(Arrays.asList(
        	CorsFilter.class
		));
    }
	
	@Override
	public Set<Object> getSingletons() {
		try {
			// Config is loaded before the resource is built, and any of the three caught failures
			// is rethrown unchecked to the caller.
			Config.initConfigs();
	
			this.singletons.add(MultiPartFeature.class);
			this.singletons.add(new WebAuthnRestResource());
		} catch (InvalidAppIdException | CertificateException | IllegalStateException e) {
			throw new RuntimeException(e);
		}

		return this.singletons;
    }

    // internal variables for server status purpose

    // 0: unlimited, otherwise is limited
    private static Pair<Integer, Integer> businesslockProp = new Pair<>(0, 0);

    private static int remaindays = 365; // day

    private static int maxusers = 65535;


    public static boolean isParsable(String input) {

        boolean parsable = true;
        try {
            // The parsed value is discarded. "42" and "-7" give true, while "4.2", "", null and
            // "2147483648" (past int range) throw and give false.
            Integer.parseInt(input);
        } catch (NumberFormatException e) {
            parsable = false;
        }
        return parsable;
    }

    public static int getRemainDays() {
        return remaindays;
    }

    public static int getMaxusers() {
        return maxusers;
    }
}
