package human;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Signs the licence values of nanokinetik.key, so that Mainframe.nontamperedkey can check them
public class readkey {

	/**
	 * The HMAC-SHA256 digest is 32 bytes, so a signature is 64 hex characters, as in the test
	 * vector.
	 */
	static final String ALGORITHM = "HmacSHA256";

	// Returns the HMAC of data under key as hex, or "" (which matches no signature) on error
	public String buildHmacSignature(String key, String data) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return Mainframe.toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			Mainframe.logError("readkey", "buildHmacSignature", "Error!", e);
		} catch (InvalidKeyException e) {
			Mainframe.logError("readkey", "buildHmacSignature", "Error!", e);
		}
		// Reached only after an error has been logged.
		return "";
	}
}
