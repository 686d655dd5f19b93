/*
 * Encrypts a UTF-8 string with a caller-supplied AES key and returns the ciphertext as Base64
 * text, and reverses that for decryption; both methods turn every failure, including a wrong key
 * or malformed input, into a null return.
 */
package unnamed;

import java.security.Key;

import javax.crypto.Cipher;

public class AesCipher
{
	
	
	public static String encrypt(String text, Key key)
	{
		String result;
		try
		{
			Cipher cipher = Cipher.getInstance("AES");
			// Mode 1 is Cipher.ENCRYPT_MODE.
			cipher.init(1, key);
			byte plain[] = text.getBytes("UTF-8");
			byte encrypted[] = cipher.doFinal(plain);
			result = Base64Util.encode(encrypted);
		}
		catch(Exception exception)
		{
			result = null;
		}
		return result;
	}
	
	public static String decrypt(String text, Key key)
	{
		String result;
		try
		{
			result = null;
			Cipher cipher = Cipher.getInstance("AES");
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, key);
			byte encrypted[] = Base64Util.decode(text);
			byte plain[] = cipher.doFinal(encrypted);
			if(plain != null)
				result = new String(plain, "UTF-8");
		}
		catch(Exception exception)
		{
			result = null;
		}
		return result;
	}

}
