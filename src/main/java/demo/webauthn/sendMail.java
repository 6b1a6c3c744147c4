/*
 * Builds plain-text emails for account registration, activation requests, account rescue and admin
 * or manager onboarding, and posts them through one shared SendGrid client. init() must run first,
 * because the private constructor is what assigns the static sgMail client from the
 * SENDGRID_API_KEY and optional SENDGRID_HOST environment variables. Each mail-building method
 * reads NODE_ENV to pick a subject prefix and recipients, and in the fallback case a redirect URL
 * that carries DEPLOY_PORT. Each one then ends in send(). Any exception inside its try block is
 * logged and rethrown as a RuntimeException with the fixed message error_send_email_fail.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.sendgrid.Method;
import com.sendgrid.Request;
import com.sendgrid.SendGrid;
import com.sendgrid.helpers.mail.Mail;
import com.sendgrid.helpers.mail.objects.Content;
import com.sendgrid.helpers.mail.objects.Email;
import com.sendgrid.helpers.mail.objects.Personalization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sendMail {
	/**
	 * Holds the one instance created by init(). getInstance() refuses to return it until init()
	 * has run. The static mail methods never read it; they use only the sgMail client that its
	 * construction sets.
	 */
	private static sendMail singleton = null;

	private static final Logger logger = LoggerFactory.getLogger(sendMail.class);

	/**
	 * Static client shared by all mail methods. It stays null until the constructor runs, so a
	 * send before init() ends in a NullPointerException, which the caller's catch turns into
	 * error_send_email_fail.
	 */
	private static SendGrid sgMail = null;

    /**
     * Concatenated directly after SERVER_URL, with no separator added, and only in the
     * default-environment redirect URLs. Nothing in this class reassigns it.
     */
    private static String DEPLOY_PORT = "";

	/**
	 * Used as the From address of every mail. It is also the notification recipient in the
	 * non-development environments.
	 */
	private static final String AUTHFI_SENDER_EMAIL  = "support@mail.example";
	private static final List<String> Months = new ArrayList<String>(List.of(
			"January"
			, "February"
			, "March"
			, "April"
			, "May"
			, "June"
			, "August"
			, "September"
			, "October"
			, "November"
			, "December"
	));
	private static final String NOTIFY_FORM_30_DAYS = "30days";
	private static final String NOTIFY_FORM_7_DAYS = "7days";


	/**
	 * Synchronized so that concurrent first calls create only one instance. Later calls return the
	 * existing instance without building a new client.
	 */
	public static synchronized sendMail init () throws InvalidAppIdException, CertificateException {
		if (singleton != null) {
			return singleton;
		}
		singleton = new sendMail();
		return singleton;
	}


	/**
	 * Not synchronized, since it only reads the field. It throws AssertionError rather than
	 * creating the instance, so startup code must call init() first.
	 */
	public static sendMail getInstance() throws InvalidAppIdException, CertificateException {
		if (singleton == null) {
			throw new AssertionError("run init first");
		}
		return singleton;
	}


    private sendMail() {
		// When SENDGRID_HOST is set, the client is built with the two-argument constructor and
		// true, then pointed at that host. Otherwise the one-argument constructor is used. Both
		// read the key from SENDGRID_API_KEY.
		String host = System.getenv("SENDGRID_HOST");
		sgMail = host == null ? new SendGrid(System.getenv("SENDGRID_API_KEY")) : new SendGrid(System.getenv("SENDGRID_API_KEY"), true);
		if (host != null) sgMail.setHost(host);
	}


	/**
	 * Posts the mail's built JSON to the mail/send endpoint. The Response returned by api is
	 * discarded, so callers learn of failures only through exceptions.
	 */
	private static void send(Mail mail) throws IOException {
		Request request = new Request();
		request.setMethod(Method.POST);
		request.setEndpoint("mail/send");
		request.setBody(mail.build());
		sgMail.api(request);
	}

	
	/**
	 * Sends the verification code to the registering user, then a separate notice about the signup
	 * to the internal list. Both posts run in order inside one try. If the first fails, the notice
	 * is never sent; if the second fails, the user mail has already gone out but the caller still
	 * gets the RuntimeException.
	 */
	public static void newRegisterMail(String verificationCode, String targetEmail, String companyName) {
		String tokenValue = new String(java.util.Base64.getUrlEncoder().encode(targetEmail.getBytes(StandardCharsets.UTF_8)));
		String mailTitle;
		String notifyMailTitle;

        ArrayList<String> notifyReceiver = new ArrayList<>();
		String mailRedirectURL = String.format("https://%s/login?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);
		
		// Switching on a String throws NullPointerException when NODE_ENV is unset. That happens
		// before any mail is built and outside the try, so the caller sees it rather than
		// error_send_email_fail.
		switch (System.getenv("NODE_ENV")) {
		  case "development":
		    mailTitle = "[AT.AuthFi - Stage] Please verify your email to get started";
			notifyMailTitle = String.format("[AT.AuthFi - Stage]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
		    break;
		  case "production_jp_mirror_1":
            // Only the two production cases add a notice recipient. In development and the default
            // case, notifyReceiver stays empty, yet notifyMail is still built and sent with no
            // personalization.
            notifyReceiver.add(AUTHFI_SENDER_EMAIL);
		    mailTitle = "[AT.AuthFi] Please verify your email to get started";
			notifyMailTitle = String.format("[AT.AuthFi]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
		    break;
		  case "production_europe":
            notifyReceiver.add(AUTHFI_SENDER_EMAIL);
			mailTitle = "[AT.AuthFi] Please verify your email to get started";
			notifyMailTitle = String.format("[AT.AuthFi Europe]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);
			break;
		  default:
		    mailTitle = "[AT.AuthFi Test] Please verify your email to get started";
			notifyMailTitle = String.format("[AT.AuthFi Test]【Customer Register】 \"%s\" is trying to register a new account", targetEmail);

            // The fallback case rebuilds the URL with DEPLOY_PORT between host and path. Every
            // other case keeps the URL built above the switch.
            mailRedirectURL = String.format("https://%s%s/login?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
		}

	    Mail msgMail = new Mail();
	    msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
	    msgMail.setSubject(mailTitle);

		Personalization personalizationMsg = new Personalization();
		personalizationMsg.addTo(new Email(targetEmail));
		msgMail.addPersonalization(personalizationMsg);

		// The three placeholders are filled in order: the company name as the greeting, the code
		// in brackets, then the redirect URL.
		String msg = """
Hi %s,

Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
Email Verification Code: [%s]
Please note the code will expire in 48 hours.
Please contact our customer service team if you have any questions.
Redirect URL: %s

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted(companyName, verificationCode, mailRedirectURL);

		// Content type text/plain, so the text block is sent as is, line breaks included, with no
		// HTML rendering.
		Content content = new Content();
		content.setType("text/plain");
		content.setValue(msg);
		msgMail.addContent(content);

		// Admin notify
		Mail notifyMail = new Mail();
		notifyMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
		notifyMail.setSubject(notifyMailTitle);
		for (String notifyName: notifyReceiver) {
			Personalization personalizationNotify = new Personalization();
			personalizationNotify.addTo(new Email(notifyName));
			notifyMail.addPersonalization(personalizationNotify);
		}

		// The greeting is a fixed name. The registering address and the company fill the second
		// and third placeholders.
		String notifyMsg = """
Hi %s,

This is a notify from AuthFi service.
There is a user email
%s
just signup on AuthFi for company %s.

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted("Authentrend", targetEmail, companyName);

		Content notifyContent = new Content();
		notifyContent.setType("text/plain");
		notifyContent.setValue(notifyMsg);
		notifyMail.addContent(notifyContent);

	    try {
			send(msgMail);
			send(notifyMail);
	    } catch (Exception e) {
	    	// Only the exception message is logged, and the new RuntimeException carries no cause,
	    	// so the SendGrid failure's stack trace does not reach the caller.
	    	logger.error("send new customer register email to {} failed: {}", targetEmail, e.getMessage());
	    	throw new RuntimeException("error_send_email_fail");
	    }

	}
	

	/**
	 * Notifies internal recipients that a relying party with the given name and host asks for an
	 * active account. Nothing is sent to the customer.
	 */
	public static void applyActiveMail(String rpName, String hostname) {
		String mailTitle;
		ArrayList<String> receiver = new ArrayList<String>();
		switch (System.getenv("NODE_ENV")) {
		  case "development":
			// Development sends to two fixed addresses. Every other environment sends to the
			// sender address only.
			receiver.add("dev.one@mail.example");
			receiver.add("dev.two@mail.example");
		    mailTitle = String.format("[AT.AuthFi - Stage]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
		    break;
		  case "production_jp_mirror_1":
			receiver.add(AUTHFI_SENDER_EMAIL);
			mailTitle = String.format("[AT.AuthFi]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
		    break;
		  case "production_europe":
			receiver.add(AUTHFI_SENDER_EMAIL);
			mailTitle = String.format("[AT.AuthFi Europe]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
			break;
		  default:
			receiver.add(AUTHFI_SENDER_EMAIL);
		    mailTitle = String.format("[AT.AuthFi Test]【Active Request】 To apply for an active account: %s(%s)", rpName, hostname);
		}

		Mail msgMail = new Mail();
		msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
		msgMail.setSubject(mailTitle);

		// Each recipient gets its own Personalization, so each copy lists only that one address in
		// To.
		for (String targetEmail: receiver) {
			Personalization personalizationMsg = new Personalization();
			personalizationMsg.addTo(new Email(targetEmail));
			msgMail.addPersonalization(personalizationMsg);
		}

		String msg = """
Your customer %s(%s) would like to request an active account,
please confirm with the customer and set it up on the AT.AuthFi website.

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted(rpName, hostname);

		Content content = new Content();
		content.setType("text/plain");
		content.setValue(msg);
		msgMail.addContent(content);

		try {
			send(msgMail);
		} catch (Exception e) {
			// The log line names the hostname, since no recipient address is passed into this
			// method.
			logger.error("send new customer register email to {} failed: {}", hostname, e.getMessage());
			throw new RuntimeException("error_send_email_fail");
		}

	}


    /**
     * Sends a verification code for recovering an account. The link uses the /rescue path with the
     * same Base64 signupEmail token as registration.
     */
    public static void rescueMail(String verificationCode, String targetEmail) {
        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle;

        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        switch (System.getenv("NODE_ENV")) {
            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to rescue your account";
                break;
            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to rescue your account";
                break;
            case "production_europe":
                mailTitle = "[AT.AuthFi Europe] Please verify your email to rescue your account";
                break;
            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to rescue your account";
                // As in registration, only the fallback environment inserts DEPLOY_PORT into the
                // redirect URL.
                mailRedirectURL = String.format("https://%s%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        // The code comes first, then the redirect URL on its own line.
        String msg = """
Your verification code is %s.
Please check
%s

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted(verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try {
            send(msgMail);
        } catch (Exception e) {
            logger.error("send lost key rescue email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }

    }


    /**
     * Same flow as rescueMail, also linking to /rescue, but it uses the welcome template with a
     * fixed greeting name instead of a company.
     */
    public static void newAdminMail(String verificationCode, String targetEmail) {
        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle;

        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        switch (System.getenv("NODE_ENV")) {
            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to get started as an admin in AuthenTrend";
                break;
            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to get started as an admin in AuthenTrend";
                break;
            case "production_europe":
                mailTitle = "[AT.AuthFi Europe] Please verify your email to get started as an admin in AuthenTrend";
                break;
            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to get started as an admin in AuthenTrend";
                mailRedirectURL = String.format("https://%s%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        String msg = """
Hi %s,

Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
Email Verification Code: [%s]
Please note the code will expire in 48 hours.
Please contact our customer service team if you have any questions.
Redirect URL: %s

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted("Authentrend", verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        try {
            send(msgMail);
        } catch (Exception e) {
            logger.error("send new admin email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }

    }


    /**
     * Identical to newAdminMail except for the subject wording, and the greeting uses the supplied
     * companyName.
     */
    public static void newManagerMail(String verificationCode, String targetEmail, String companyName) {
        String tokenValue = Base64.getUrlEncoder().encodeToString(targetEmail.getBytes(StandardCharsets.UTF_8));
        String mailTitle;
        String mailRedirectURL = String.format("https://%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), tokenValue);

        switch (System.getenv("NODE_ENV")) {
            case "development":
                mailTitle = "[AT.AuthFi - Stage] Please verify your email to get started as an admin in AuthFi";
                break;
            case "production_jp_mirror_1":
                mailTitle = "[AT.AuthFi] Please verify your email to get started as an admin in AuthFi";
                break;
            case "production_europe":
                mailTitle = "[AT.AuthFi Europe] Please verify your email to get started as an admin in AuthFi";
                break;
            default:
                mailTitle = "[AT.AuthFi Test] Please verify your email to get started as an admin in AuthFi";
                mailRedirectURL = String.format("https://%s%s/rescue?signupEmail=%s", System.getenv("SERVER_URL"), DEPLOY_PORT, tokenValue);
        }

        Mail msgMail = new Mail();
        msgMail.setFrom(new Email(AUTHFI_SENDER_EMAIL));
        msgMail.setSubject(mailTitle);

        Personalization personalizationMsg = new Personalization();
        personalizationMsg.addTo(new Email(targetEmail));
        msgMail.addPersonalization(personalizationMsg);

        String msg = """
Hi %s,

Welcome to AT.AuthFi! Please enter the code below to continue with your AT.AuthFi account:
Email Verification Code: [%s]
Please note the code will expire in 48 hours.
Please contact our customer service team if you have any questions.
Redirect URL: %s

Sincerely,
AuthenTrend, AT.AuthFi
""".formatted(companyName, verificationCode, mailRedirectURL);

        Content content = new Content();
        content.setType("text/plain");
        content.setValue(msg);
        msgMail.addContent(content);

        // As in the other builders, any exception from send, including one caused by a null
        // client, becomes the same RuntimeException after the target address is logged.
        try {
            send(msgMail);
        } catch (Exception e) {
            logger.error("send new manager email to {} failed: {}", targetEmail, e.getMessage());
            throw new RuntimeException("error_send_email_fail");
        }
    }

    public static void invoices(Files inoviceFiles) {

    }

    public static void NotifyWhenSubscriptionExpire(ArrayList<JSONObject> NotifyWhenSubscriptionExpire) {

    }
}
