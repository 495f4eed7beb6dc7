// Stand-in for the shared tools' ENCRYPT: symmetric encryption of a string with a password
// (AES-GCM, key from PBKDF2 over the password and a random salt; Base64 output) and md5 helpers.
package at.letto.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

public class ENCRYPT {

    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(String text, String password) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password.toCharArray(), salt), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(salt.length + iv.length + enc.length).put(salt).put(iv).put(enc).array();
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String enc(String text, String password) {
        return encrypt(text, password);
    }

    public static String decrypt(String code, String password) {
        return decrypt(code, password.toCharArray());
    }

    public static String decrypt(String code, char[] password) {
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.getUrlDecoder().decode(code));
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            in.get(salt).get(iv);
            byte[] enc = new byte[in.remaining()];
            in.get(enc);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** md5 as hex without leading zeros (the "wrong" md5 string) */
    public static String md5falsch(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, md5).toString(16);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKeySpec key(char[] password, byte[] salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
