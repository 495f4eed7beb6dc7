// Stand-in for the shared ImageService interface: URLs of stored images and their file names.
package at.letto.globalinterfaces;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public interface ImageService {

    String getURL(String name);

    /** md5 hex of the content plus "." + extension */
    static String generateFilename(byte[] content, String ext) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
            return String.format("%032x", new BigInteger(1, md5)) + "." + ext;
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
