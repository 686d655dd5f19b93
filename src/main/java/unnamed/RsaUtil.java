/*
 * Wraps RSA/ECB/PKCS1Padding encryption of short text for a server. installKey must run first: it
 * decrypts a Base64 blob with the embedded public key and stores the result in the shared static
 * serverKey, which encrypt and the two text methods use. The text methods build the plaintext as
 * "AAA", five stamp characters and the text, encrypt it and return Base64. Until a key is
 * installed, encrypt returns null.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil
{

	
	static byte keyData[] = new byte[128];
	/**
	 * Base64 of an X.509-encoded RSA public key, used only by installKey to unwrap the key it is
	 * given.
	 */
	static String publicKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk+PFDSFypJvT2VZOvh7L3fUf52aAgtSjxZT4ifKEyj1PIDaj8FCC3880xD0chYEXg+CpkVnj9WYCfBDqeDpNYdRBSKIf2LP/26CObifDxd9VK+4VY/vsiW0qtqjuxVtLHficIjeB34FhdTve7mzXOaecepdwaRSMbzPsonIdeb3ysiSC20XYuzYmfolNVDQIgMVq8tRvacKhc65nLHRovBUTmeUa7tu+1rftsXW8/WbfsHp1YftnqFnb1V/MCtCUcmp3q3fYzxMjukS0lvIodw3zDyuC2vC9ne3ICAg60OHRbEWSKjxlvqrKNdnAYbaKgPbDwBLo2wBCC5qfFpMppQIDAQAB";
	static PublicKey serverKey;
	private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	static
	{
		serverKey = null;
	}
	
	public static String encryptPayload(String text, String stamp)
	{
		String result;
		if(text != null)
		{
			StringBuilder builder;
			byte payload[];
			// A null or short stamp is replaced by the last 12 characters of the current
			// millisecond time. Only the last five characters of any stamp are used, so the stamp
			// "ABCDEFG" with the text "12" gives the payload "AAACDEFG12".
			if(stamp == null || stamp.length() < 5)
			{
				builder = new StringBuilder(Long.toString(System.currentTimeMillis()));
				stamp = builder.substring(-12 + builder.length());
			}
			// Payload is "AAA" + last five characters of the stamp + the text
			builder = (new StringBuilder("AAA")).append(stamp.substring(-5 + stamp.length()));
			// getBytes() uses the platform default charset. PKCS#1 v1.5 padding takes 11 bytes of
			// the key size, so a longer payload fails with IllegalBlockSizeException and the
			// method returns null.
			payload = (new StringBuilder(String.valueOf(builder.toString()))).append(text).toString().getBytes();
			try {
				// Only the listed checked exceptions map to null; runtime exceptions propagate to
				// the caller.
				result = Base64Util.encodeToString(encrypt(payload));
				
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				result=null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result=null;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				result=null;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				result=null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				result=null;
			}
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	public RsaUtil()
	{
		
	}
	
	// The given key is RSA-decrypted with the embedded public key to obtain the server key
	public static void installKey(String encodedKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		PublicKey publickey = parsePublicKey(Base64Util.decode(publicKeyBase64));
		byte keyBytes[] = Base64Util.decode(encodedKey);
		keyBytes = decrypt(
				keyBytes,
				publickey);
		// serverKey is assigned only after every step succeeds, so any exception leaves the
		// previous key, or null, in place. The decrypted bytes must themselves be an X.509 public
		// key encoding.
		serverKey = parsePublicKey(keyBytes);
	}

	public static byte[] encrypt(byte data[]) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte encrypted[];
		// A null input or a missing installed key yields null instead of an exception.
		if(data != null && serverKey != null)
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Mode 1 is Cipher.ENCRYPT_MODE; decrypt below uses mode 2, DECRYPT_MODE, with
			// whatever key it is given, and installKey passes it a public key.
			cipher.init(1, serverKey);
			encrypted = cipher.doFinal(data);
		} else {
			encrypted = null;
		}
		return encrypted;
	}

	public static byte[] decrypt(byte data[], Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(2, key);
		return cipher.doFinal(data);
	}

	public static String encryptDefault(String text)
	{
		String result;
		// The checks on the literal always pass, so only a null text gives null. The stamp is
		// fixed to the last five characters of the digit literal, which makes the payload
		// "AAA67890" followed by the text.
		if(text != null && "1234567890" != null && "1234567890".length() >= 5)
		{
			StringBuilder builder = (new StringBuilder("AAA")).append("1234567890".substring(-5 + "1234567890".length()));
			byte payload[] = (new StringBuilder(String.valueOf(builder.toString()))).append(text).toString().getBytes();
			try {
				result = Base64Util.encodeToString(encrypt(payload));
				
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				result=null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result=null;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				result=null;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				result=null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				result=null;
			}
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	public static PublicKey parsePublicKey(byte encoded[]) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// Expects DER-encoded SubjectPublicKeyInfo bytes; anything else makes generatePublic throw
		// InvalidKeySpecException.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
		KeyFactory keyfactory = KeyFactory.getInstance("RSA");
		PublicKey publickey = keyfactory.generatePublic(keySpec);
		return publickey;
	}

}
