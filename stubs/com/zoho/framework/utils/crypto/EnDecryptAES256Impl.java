// Stand-in for the server framework's EnDecryptAES256Impl: decrypts what
// `openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:KEY` writes, KEY being the system property crypto.key.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

	public String decrypt(String encrypted) throws Exception {
		byte[] data = Base64.getDecoder().decode(encrypted);
		// data: "Salted__", an 8-byte salt, the ciphertext
		PBEKeySpec spec = new PBEKeySpec(System.getProperty("crypto.key").toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 48*8);
		byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
		return new String(cipher.doFinal(data, 16, data.length-16), StandardCharsets.UTF_8);
	}
}
