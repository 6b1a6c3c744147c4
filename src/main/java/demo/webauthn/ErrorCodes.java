package demo.webauthn;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  This is a utility class and cannot be instantiated
 */
public final class ErrorCodes {

	// HTTP Status Code: 401
	// Errors
	// Invalid access
	static final int INVALID_ACCESS = 1000;
	// Business registration entity exception
	static final int ACCESS_FORBIDDEN = 1001;


	// HTTP Status Code: 400
	// Errors
	// Invalid parameters or data
	static final int WRONG_PARAMETER = 1002;

	// User suspended
	static final int BLOCK_BY_RP = 2000;

	// Business entity has used number of users to the limit
	static final int TRIAL_LIMITATION = 3000;

	// Business entity has used number of devices to the limit
	static final int DEVICE_NUMBER_LIMITATION = 3001;

	// Attestation failed
	static final int ATTESTATION_ERROR = 3100;
    // Attestation verify format error
    static final int ATTESTATION_FORMAT_ERROR = 3200;
	/**
	 * Format-specific codes step by 100 from 3200, so every failure of one format shares a single
	 * code.
	 */
	static final int ATTESTATION_U2F_FORMAT_ERROR = 3300;
	static final int ATTESTATION_PACKED_FORMAT_ERROR = 3400;
	static final int ATTESTATION_TPM_FORMAT_ERROR = 3500;
	static final int ATTESTATION_ANDROID_SAFETYNET_FORMAT_ERROR = 3600;
	static final int ATTESTATION_APPLE_FORMAT_ERROR = 3800;

	// Assertion failed
	static final int ASSERTION_ERROR = 3900;

	// Client Data Error
	static final int CLIENT_DATA_ERROR = 4000;
	// Authenticator Data Error
	static final int AUTH_DATA_ERROR = 4100;
	// Authenticator Flag Error
	static final int FIDO_FLAG_ERROR = 4200;

	// HTTP Status Code: 503
	// Request timeout -> Retry
	static final int REQUEST_HANDLE_TIMEOUT = 5000;

	// QR code not exist
	static final int QRCODE_NOT_EXIST = 5100;
	// QR code expires
	static final int QRCODE_EXPIRES = 5101;
	// QR code was used already
	static final int QRCODE_USED = 5102;
	// QR code not contain user information and limited user
	static final int QRCODE_NOT_LIMITED_USER = 5103;
	// QR code contain user information and info not match the information on the PC web page
	static final int USER_NOT_MATCH_BETWEEN_PC_AND_APP = 5104;

	// HTTP Status Code: 500
	// Some values in the database are wrong
	static final int SERVER_DATA_ERROR = 7000;
	
	// HTTP Status Code: 500
	static final int UNKNOWN_SERVER_ERROR = 8000;

	
	// Maps an error message to its HTTP status code and error code; unknown messages give 500 / 8000
    public static ArrayList<Integer> getResponseByMessage(String message) {
		// Defaults for any message no case matches: 500, and UNKNOWN_SERVER_ERROR.
		int statusCode = 500;
		int errorCode = ErrorCodes.UNKNOWN_SERVER_ERROR;

    	// A null message throws NullPointerException here; matching is exact and case-sensitive,
    	// so "Error_rp_suspend" falls through to 500 / 8000.
    	switch(message) {
    	
    	//==========================================
    	// Invalid Access: 401   errorCode: 1000
    	//==========================================
    	case "error_missing_lic":
        case "error_missing_access":
        case "error_apikey_mismatch":
        case "error_no_rp_id":
        case "error_not_find_rp":
        case "error_invalid_rp":
        	// Every credential or relying-party lookup failure above shares 401 / 1000.
        	statusCode = 401;
        	errorCode = ErrorCodes.INVALID_ACCESS;
        	break;
        	
    	//==========================================
    	// Server Data Error: 500   errorCode: 7000
        //==========================================
        case "error_apikey_duplicate":
        // Duplicates found in stored data; error_credential_id_already_exist is separate and gives
        // 400 / 3100.
        case "error_rp_duplicate":
        case "error_rp_state_unknown": // err: account state is unknown
        case "error_user_duplicate":
        case "error_key_id_duplicate":
        // Missing userVerification is reported as server data (500 / 7000), not as a flag error
        // (400 / 4200).
        case "error_attestation_invalid_userVerification": // err: userVerification missing
        case "error_assertion_invalid_userVerification": // err: userVerification missing
        	// The status is not set in this group, so it keeps the initial 500.
        	errorCode = ErrorCodes.SERVER_DATA_ERROR;
        	break;
        	
    	//==========================================
    	// Access Forbidden: 401   errorCode: 1001
    	//==========================================
        case "error_rp_subscription_expired":
        case "error_apikey_expired":
        case "error_rp_suspend":
        	//Forbidden;
        	statusCode = 401;
        	// Same 401 status as invalid access, but code 1001 lets a client tell expired or
        	// suspended accounts apart.
        	errorCode = ErrorCodes.ACCESS_FORBIDDEN;
        	break;
        	
    	//==========================================
    	// Invalid Access: 403   errorCode: 1000
    	//==========================================
        case "error_access_mismatch":
        	// Same code 1000 as the 401 group but status 403, so clients must read both values to
        	// tell them apart.
        	statusCode = 403;
        	errorCode = ErrorCodes.INVALID_ACCESS;
        	break;
        	
    	//==========================================
    	// Wrong Parameter:  400   errorCode: 1002
    	//==========================================
        case "error_wrong_parameter_page":
        case "error_wrong_parameter_size":
        case "error_user_out_of_index":
        // A user that cannot be found is a parameter error (1002), while error_invalid_user gives
        // 1000.
        case "error_not_find_user":
        case "error_wrong_user_state":
        case "error_not_find_key":
        case "error_invalid_subscription_date":
        case "error_invalid_user_id":
        case "error_invalid_key_id":
        case "error_invalid_key_name":
        case "error_key_not_exist":
        case "error_missing_parameters":
        case "error_missing_user_data":
        case "error_missing_user_name":
        case "error_wrong_company_name":
        case "error_wrong_country":
        case "error_wrong_URL":
        case "error_wrong_assertion_meta":
        case "error_wrong_assertion_meta_content":
        case "error_wrong_user_name":
        case "error_mobile_register_path":
        case "error_missing_mobile_register_path":
        case "error_mobile_verify_path":
        case "error_missing_mobile_verify_path":
        case "error_missing_qrcode_token":
        case "error_wrong_qrcode_token":
        case "error_wrong_display_name":
        case "error_missing_authenticator_selection":
        case "error_wrong_authenticator_selection_attachment":
        case "error_wrong_authenticator_selection_residentkey":
        case "error_wrong_authenticator_selection_user_verification":
        case "error_wrong_authenticator_selection_require_residentkey":
        case "error_wrong_attestation":
        case "error_wrong_verification_residentkey":
        case "error_missing_verification_residentkey":
        	statusCode = 400;
        	errorCode = ErrorCodes.WRONG_PARAMETER;
        	break;
        	
    	//==========================================
    	// Block by RP: 400   errorCode: 2000
        //==========================================
        case "error_user_suspend":
        	// A suspended user is 400 / 2000, while a suspended relying party is 401 / 1001.
        	statusCode = 400;
        	errorCode = ErrorCodes.BLOCK_BY_RP;
        	break; 
        	
    	//==========================================
    	// Invalid User: 400   errorCode: 1000
    	//==========================================
        case "error_invalid_user":
        	// Status 400 with code 1000, unlike the other 1000 cases, which use 401 or 403.
        	statusCode = 400;
        	errorCode = ErrorCodes.INVALID_ACCESS;
        	break;
        	
    	//==========================================
    	// Trial Limitation: 400   errorCode: 3000
    	//==========================================
        case "error_rp_user_limit": // err:Number of users has reached limit
        	statusCode = 400;
        	errorCode = ErrorCodes.TRIAL_LIMITATION;
        	break;
        	
    	//==========================================
    	// Device Reach Max Size: 400   errorCode: 3001
    	//==========================================
        case "error_device_reach_max_size": // err:Number of devices of organization has reached limit
        	statusCode = 400;
        	errorCode = ErrorCodes.DEVICE_NUMBER_LIMITATION;
        	break;
        	
    	//==========================================
    	// Attestation Error:  400   errorCode: 3100
    	//==========================================
        case "error_missing_fido_register_response":
        case "error_attestation_id_missing":
        case "error_attestation_invalid_id_type":
        case "error_attestation_rawId_missing":
        case "error_attestation_invalid_rawId_type":
        // A repeated credential id is an attestation error, unlike the duplicates in the 500 /
        // 7000 group.
        case "error_credential_id_already_exist": // err: Id already exist
        case "error_attestation_type_missing":
        case "error_attestation_invalid_type_type":
        case "error_attestation_invalid_type":
        case "error_attestation_response_missing": // err: response missing
        case "error_attestation_clientDataJSON_missing": // err: clientDataJSON missing
        case "error_attestation_attestationObject_missing": // err: attestationObject missing
        case "error_attestation_invalid_clientDataJSON": // err: clientDataJSON type error
        case "error_attestation_challenge_expired": // err: challenge Id or challenge info expired
        case "error_attestation_invalid_challenge": // err: challenge not match
        case "error_attestation_invalid_attestationObject": // err: attestationObject takes wrong place
        case "error_unknown_public_key_algorithm":
        case "error_decode_COSE_key_fail": // err: Decode COSE failed
        case "error_attestation_credentialData_missing": // err: attestedCredentialData missing
        case "error_attestation_authenticatorData_RPID_hash_not_match": // err: RPID hash not match
        case "error_security_key_not_support": // err: Security Key Can't Support
        case "error_attestation_chain_certificate_failed": // err: Attestation statement, public key is incorrect
        case "error_attestation_CA_expired": // err: root CA has expired
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_ERROR;
        	break;

		//==========================================
		// Format Error: 400   errorCode: 3200
		//==========================================
		case "error_unknown_fido_attestation_format":
		// Format-level failures not tied to one attestation format share 3200.
		case "error_not_support_COSE_alg": // err:  Unsupported alg
		case "error_None_invalid_attestation": // err: Attestation statement incorrect
			statusCode = 400;
			errorCode = ErrorCodes.ATTESTATION_FORMAT_ERROR;
			break;
        	
    	//==========================================
    	// U2F Registration Error: 400   errorCode: 3300
    	//==========================================
        case "error_U2F_x5c_size_not_correct":
        case "error_U2F_attestation_signature_can_not_be_verified": // err: Attestation statement incorrect
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_U2F_FORMAT_ERROR;
        	break;
        	
    	//==========================================
    	// Packed Registration Error: 400   errorCode: 3400
    	//==========================================
        case "error_invalid_Packed_type":
        case "error_Packed_not_support_algorithm":
        case "error_invalid_Packed_attestation_signature":
        case "error_invalid_Packed_X509_time_period":
        case "error_invalid_Packed_X509_version":
        case "error_Packed_X509_country_missing":
        case "error_Packed_X509_vendor_missing":
        case "error_Packed_X509_OU_missing":
        case "error_Packed_X509_CN_missing":
        case "error_invalid_Packed_X509_extension_CA":
        case "error_invalid_Packed_X509_algorithm":
        case "error_invalid_Packed_attStmt_algorithm":
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_PACKED_FORMAT_ERROR;
        	break;
        	
    	//==========================================
    	// TPM Registration Error: 400   errorCode: 3500
    	//==========================================
        case "error_TPM_not_support_algorithm":
        case "error_TPM_signature_missing":
        case "error_TPM_certInfo_missing":
        case "error_TPM_pubArea_missing":
        case "error_TPM_parse_certInfo_failed":
        case "error_not_support_TPM_pubArea_alg_type":
        case "error_TPM_parse_pubArea_failed":
        case "error_TPM_RSA_public_exponent_is_longer_than_4_bytes":
        case "error_TPM_RSA_exponent_not_matched":
        case "error_TPM_RSA_authDataMod_not_matched":
        case "error_TPM_EC_curve_not_matched":
        case "error_TPM_EC_point_not_matched":
        case "error_not_support_TPM_attestation_algorithm": // Error: Unsupported alg
        case "error_not_support_TPM_EC_curve": // Error: TPM only EC p256 curve
        case "error_invalid_TPM_certInfo_magic":
        case "error_invalid_TPM_certInfo_type":
        case "error_TPM_certInfo_extraData_not_match":
        case "error_invalid_TPM_certInfo_attested":
        case "error_invalid_TPM_signature": // Error: Attestation statement incorrect
        case "error_invalid_TPM_X509": // Error: Attestation statement incorrect
        case "error_TPM_SubjectAlternativeName_missing":
        case "error_not_support_TPM_nameAlg":
        case "error_invalid_TPM_attestation": // err: Attestation statement incorrect
        case "error_invalid_TPM_format_attestation": // err: Attestation statement incorrect
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_TPM_FORMAT_ERROR;
        	break;
        	
        //==========================================
    	// AndroidSafetyNet Registration Error: 400   errorCode: 3600
    	//==========================================
        case "error_AndroidSafetyNet_response_is_not_base64url_encode":
        case "error_AndroidSafetyNet_invalid_JOSE_header_alg":
        case "error_AndroidSafetyNet_invalid_JWS_payload_timestamp":
        case "error_AndroidSafetyNet_wrong_APK_digest_SHA":
        case "error_AndroidSafetyNet_apkDigestSha256_is_not_bse64_encode":
        case "error_AndroidSafetyNet_nonce_is_not_base64_encode":
        case "error_AndroidSafetyNet_nonce_is_not_valid_attToBeSigned":
        case "error_AndroidSafetyNet_invalid_X509":
        case "error_AndroidSafetyNet_JWS_missing_certificate_chain_root":
        case "error_AndroidSafetyNet_invalid_certificate_chain":
        case "error_AndroidSafetyNet_not_support_algorithm":
        case "error_AndroidSafetyNet_signature_can_not_be_verified":
        case "error_AndroidSafetyNet_certificate_invalid_issued_hostname":
        case "error_AndroidSafetyNet_invalid_ctsProfileMatch":
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_ANDROID_SAFETYNET_FORMAT_ERROR;
        	break;
        	
        //==========================================
    	// Apple Registration Error: 400   errorCode: 3800
    	//==========================================
        case "error_Apple_invalid_attestation":
        case "error_Apple_X509_invalid_time_period":
        case "error_Apple_invalid_CA":
        case "error_Apple_not_support_EC_curve":
        case "error_Apple_not_support_EC_format":
        case "error_Apple_not_support_RSA":
        case "error_Apple_attestation_invalid_certificat_chain":
        	statusCode = 400;
        	errorCode = ErrorCodes.ATTESTATION_APPLE_FORMAT_ERROR;
        	break;
        	
        //==========================================
    	// Client Data Error: 400   errorCode: 4000
    	//==========================================
        case "error_clientData_invalid_type": // err:client type error
        case "error_clientData_invalid_androidPackageName": // err:clientdata_androidPackageName is wrong on registration/login
        case "error_clientData_invalid_origin":
        case "error_clientData_invalid_origin_protocol":
        case "error_clientData_not_allowed_APK":
        case "error_clientData_not_rp_allowed_APK":
        case "error_clientData_no_assetlinks_found":
        case "error_clientData_invalid_challenge":
        	statusCode = 400;
        	errorCode = ErrorCodes.CLIENT_DATA_ERROR;
        	break;
        	
        //==========================================
    	// Authenticator Data Error: 400   errorCode: 4100
    	//==========================================
        case "error_invalid_authData_size": // err: Invalid authData size
        case "error_authData_parse_attestation_fail": // err: Attestation parse failed
        case "error_authData_parse_extensions_fail": // err: Extensions parse failed
        case "error_invalid_authData": // err: Authenticator data incorrect
        	statusCode = 400;
        	errorCode = ErrorCodes.AUTH_DATA_ERROR;
        	break;
        	
    	//==========================================
    	// Assertion Error: 400   errorCode: 3900
    	//==========================================
    	case "error_missing_fido_auth_response":
        case "error_missing_fido_login_response":
        case "error_assertion_id_missing":
        case "error_assertion_invalid_id_type":
        case "error_assertion_rawId_missing":
        case "error_assertion_invalid_rawId_type":
        case "error_assertion_type_missing":
        case "error_assertion_invalid_type_type":
        case "error_assertion_invalid_type":
        case "error_assertion_response_missing": // err: response missing
        case "error_assertion_clientDataJSON_missing": // err: clientDataJSON missing
        case "error_assertion_authenticatorData_missing": // err: authenticatorData missing
        case "error_assertion_invalid_authenticatorData":
        case "error_assertion_signature_missing": // err: signature missing
        case "error_assertion_userHandle_missing": // err: userHandle missing
        case "error_assertion_invalid_userHandle": // err: userId not match
        case "error_assertion_not_find_credential": // err: credential not exist
        case "error_assertion_invalid_clientDataJSON": // err: clientDataJSON type error
        case "error_assertion_challenge_expired": // err: challenge expired
        case "error_assertion_invalid_challenge": // err: challenge not match
        case "error_assertion_credential_not_found": // err: credential not found
        case "error_assertion_invalid_RPID": // err: RPID not match
        case "error_assertion_not_support_RSA_algorithm":
        case "error_assertion_not_support_EC_algorithm":
        case "error_assertion_not_suport_cipher": // err: Unsupported alg
        case "error_assertion_invalid_signature": // err: Attestation statement incorrect
        case "error_assertion_invalid_counter": // err: Signed counter wrong
        // Having no registered authenticator is reported as an assertion failure.
        case "error_no_registered_authenticator":
        	statusCode = 400;
        	errorCode = ErrorCodes.ASSERTION_ERROR;
        	break;
        	
    	//==========================================
    	// Flag Error: 400   errorCode: 4200
    	//==========================================
        case "error_attestation_UP_and_UV_not_set":
        // Missing UP or UV flags give 4200 at both registration and login.
        case "error_attestation_UV_not_set":
        case "error_assertion_UV_not_set":
        	statusCode = 400;
        	errorCode = ErrorCodes.FIDO_FLAG_ERROR;
        	break;
        	
    	//==========================================
    	// Request Handle Timeout: 503   errorCode: 5000
    	//==========================================
        case "error_register_option_timeout": // err:Request handle timeout
        case "error_register_result_timeout": // err:Request handle timeout
        case "error_login_option_timeout": // err:Request handle timeout
        case "error_login_result_timeout": // err:Request handle timeout
        case "error_verify_option_timeout": // err:Request handle timeout
        case "error_verify_result_timeout": // err:Request handle timeout
        	//ServiceUnavailable
        	statusCode = 503;
        	// Resolves to REQUEST_HANDLE_TIMEOUT, 5000; 503 tells the client to retry.
        	errorCode = ErrorCodes.fidoTimeoutErrorCode();
        	break;
	
    	//==========================================
    	// QR Code Errors: 400   errorCode: 5100 - 5104
    	//==========================================
        case "error_user_data_not_match":
			// Each QR code failure has its own code from 5100 to 5104, all with status 400.
			statusCode = 400;
			errorCode = ErrorCodes.USER_NOT_MATCH_BETWEEN_PC_AND_APP;
			break;
        case "error_not_find_qrcode":
			statusCode = 400;
			errorCode = ErrorCodes.QRCODE_NOT_EXIST;
			break;
        case "error_qrcode_expired":
			statusCode = 400;
			errorCode = ErrorCodes.QRCODE_EXPIRES;
			break;
        case "error_qrcode_used":
			statusCode = 400;
			errorCode = ErrorCodes.QRCODE_USED;
			break;
        case "error_qrcode_user_info_missing":
			statusCode = 400;
			errorCode = ErrorCodes.QRCODE_NOT_LIMITED_USER;
			break;
    	}
    	// Index 0 is the HTTP status and index 1 the error code; for example "error_qrcode_used"
    	// gives [400, 5102]. A new list is returned on each call.
    	return new ArrayList<Integer>(Arrays.asList(statusCode, errorCode));
    }

	/**
	 * Returns 5000; the timeout cases in getResponseByMessage read their code through this method.
	 */
	public static int fidoTimeoutErrorCode(){
		return ErrorCodes.REQUEST_HANDLE_TIMEOUT;
	}
	
	// This is a utility class and cannot be instantiated
	private ErrorCodes() {
      // Throwing here also stops instantiation through reflection, not only calls from outside the
      // class.
      throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
