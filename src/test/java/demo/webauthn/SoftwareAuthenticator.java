/*
 * Plays a WebAuthn authenticator and browser for the tests. register turns creation options into
 * an attestation/result body whose authenticator data embeds the credential id and the public key
 * as a COSE key. login turns request options into an assertion/result body signed with the private
 * key. Both share the key pair, the credential id and a signature counter. register must run
 * before login, because login sends the userHandle that register stores, and Base64 encoding of a
 * null array throws.
 */
package demo.webauthn;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

/**
 * An EC P-256 authenticator in software with "none" attestation, answering the options that the
 * server hands out as a browser would.
 */
class SoftwareAuthenticator {
	/**
	 * Random and fixed for the instance; id() gives it as unpadded base64url.
	 */
	final byte[] credentialId = new byte[16];
	final KeyPair keys;
	final String origin;
	byte[] userHandle;
	/**
	 * Pre-incremented on each authData call, so registration signs counter 1 and the first login
	 * signs counter 2.
	 */
	int counter;

	SoftwareAuthenticator(String origin) throws Exception {
		this.origin = origin;
		new SecureRandom().nextBytes(credentialId);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		keys = generator.generateKeyPair();
	}

	String id() {
		return base64Url(credentialId);
	}

	static String base64Url(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private byte[] clientData(String type, String challenge) {
		return new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin).toString().getBytes(StandardCharsets.UTF_8);
	}

	private ByteBuffer authData(String rpId, int flags, int extra) throws Exception {
		// The 37 fixed bytes are the 32-byte SHA-256 of the rpId, one flags byte and the 4-byte
		// counter. extra reserves room, and the returned buffer is positioned after byte 37 for
		// the caller's appends.
		return ByteBuffer.allocate(37 + extra).put(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)))
				.put((byte) flags).putInt(++counter);
	}

	private static byte[] coordinate(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] fixed = new byte[32];
		// Fixes a coordinate to 32 bytes. A 33-byte array with a leading sign byte is copied from
		// index 1, and a 31-byte value is copied into offset 1 with one leading zero.
		System.arraycopy(bytes, Math.max(0, bytes.length - 32), fixed, Math.max(0, 32 - bytes.length), Math.min(32, bytes.length));
		return fixed;
	}

	/**
	 * The attestation/result body for creation options {"token", "publicKey"}.
	 */
	JSONObject register(JSONObject options) throws Exception {
		JSONObject publicKey = options.getJSONObject("publicKey");
		userHandle = Base64.getUrlDecoder().decode(publicKey.getJSONObject("user").getString("id"));
		ByteArrayOutputStream cose = new ByteArrayOutputStream();
		try (CBORGenerator generator = new CBORFactory().createGenerator(cose)) {
			ECPublicKey key = (ECPublicKey) keys.getPublic();
			// COSE key map with key type, algorithm, curve, x and y, the coordinates padded to 32
			// bytes each.
			generator.writeStartObject(null, 5);
			generator.writeFieldId(1);
			generator.writeNumber(2);
			generator.writeFieldId(3);
			generator.writeNumber(-7);
			generator.writeFieldId(-1);
			generator.writeNumber(1);
			generator.writeFieldId(-2);
			generator.writeBinary(coordinate(key.getW().getAffineX()));
			generator.writeFieldId(-3);
			generator.writeBinary(coordinate(key.getW().getAffineY()));
			generator.writeEndObject();
		}
		// The extra length is 16 zero AAGUID bytes, 2 length bytes, the credential id and the COSE
		// key. Flags 0x45 add bit 0x40, which marks attested credential data, to the 0x05 used at
		// login.
		byte[] authData = authData(publicKey.getJSONObject("rp").getString("id"), 0x45, 18 + credentialId.length + cose.size())
				.put(new byte[16]).putShort((short) credentialId.length).put(credentialId).put(cose.toByteArray()).array();
		byte[] attestation = new CBORMapper().writeValueAsBytes(Map.of("fmt", "none", "attStmt", Map.of(), "authData", authData));
		return new JSONObject().put("id", id()).put("rawId", id()).put("type", "public-key")
				.put("response", new JSONObject().put("clientDataJSON", base64Url(clientData("webauthn.create", publicKey.getString("challenge"))))
						.put("attestationObject", base64Url(attestation)));
	}

	/**
	 * The assertion/result body for request options {"token", "publicKey"}.
	 */
	JSONObject login(JSONObject options) throws Exception {
		JSONObject publicKey = options.getJSONObject("publicKey");
		byte[] clientData = clientData("webauthn.get", publicKey.getString("challenge"));
		byte[] authData = authData(publicKey.getString("rpId"), 0x05, 0).array();
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(keys.getPrivate());
		signature.update(authData);
		// Two updates sign authData followed by the hash of clientData, the concatenation a
		// WebAuthn verifier checks.
		signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
		Base64.Encoder base64 = Base64.getEncoder();
		// authenticatorData, signature and userHandle use padded standard Base64, while id and
		// clientDataJSON use base64url.
		return new JSONObject().put("token", options.getString("token")).put("id", id())
				.put("response", new JSONObject().put("clientDataJSON", base64Url(clientData)).put("authenticatorData", base64.encodeToString(authData))
						.put("signature", base64.encodeToString(signature.sign())).put("userHandle", base64.encodeToString(userHandle)));
	}
}
