package garderix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * DES encryption keyed by a pass phrase (the cell-node ID), used for the proxy password in
 * GardeRix.properties. The cipher text is Base64, so it can be stored as text. Both methods return
 * null when the text cannot be encrypted or decrypted, e.g. under another pass phrase.
 */
public class DesEncrypter {
  private static final byte[] SALT = {
    (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
    (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03
  };
  private static final int ITERATIONS = 19;
  private Cipher ecipher;
  private Cipher dcipher;

  public DesEncrypter(String passPhrase) {
    try {
      SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
          .generateSecret(new PBEKeySpec(passPhrase.toCharArray()));
      PBEParameterSpec params = new PBEParameterSpec(SALT, ITERATIONS);
      ecipher = Cipher.getInstance(key.getAlgorithm());
      dcipher = Cipher.getInstance(key.getAlgorithm());
      ecipher.init(Cipher.ENCRYPT_MODE, key, params);
      dcipher.init(Cipher.DECRYPT_MODE, key, params);
    } catch (GeneralSecurityException e) {
      System.out.println("error: " + e);
    }
  }

  public String encrypt(String str) {
    try {
      return Base64.getEncoder().encodeToString(ecipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  public String decrypt(String str) {
    try {
      return new String(dcipher.doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return null;
    }
  }
}
