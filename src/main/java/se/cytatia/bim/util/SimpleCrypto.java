package se.cytatia.bim.util;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
	private static final String HEX = "0123456789ABCDEF";
	private static void appendHex(StringBuffer sb,
			byte b) {

		sb.append(HEX.charAt(b >> 4 & 0xF)).append(
				HEX.charAt(b & 0xF));
	}

	/**
	 * Decrypts a hex encoded ciphertext using a key derived from the supplied seed.
	 * 
	 * @param seed - the seed to derive the key from, must be the one used when encrypting
	 * @param cipherText - the hex encoded ciphertext to decrypt.
	 * @return Returns the decrypted plaintext string.
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String decrypt(String seed, String cipherText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] keyBytes = seed.getBytes();
		byte[] rawKey = getRawKey(keyBytes);
		byte[] toDecrypt = toByte(cipherText);
		byte[] result = decrypt(rawKey, toDecrypt);
		
		return new String(result);
	}

	/**
	 * Encrypts a plaintext string using a key derived from the seed
	 * 
	 * @param seed The seed used to derive the key
	 * @param plainText - The text to be encrypted
	 * @return Returns a hex string of the encrypted input string. 
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(String seed, String plainText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = (seed).getBytes();
		byte[] rawKey = getRawKey(keyBytes);
		byte[] result = encrypt(rawKey, plainText.getBytes());
		return toHex(result);
	}

	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}
	
	private static byte[] getRawKey(byte[] keyBytes) throws NoSuchAlgorithmException {
		// AES key from the MD5 digest of the seed bytes
		byte[] keyMap = MessageDigest.getInstance("MD5").digest(keyBytes);
		SecretKeySpec key = new SecretKeySpec(keyMap, "AES");
		return key.getEncoded();
	}
		
	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}	
	
	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}	
	
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(
				2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(sb, bytes[i]);
		}
		return sb.toString();
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}

}
