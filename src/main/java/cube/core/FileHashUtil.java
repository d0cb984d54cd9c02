package cube.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hashes of files: the MD5 the server keys uploads by, as lowercase hex.
 */
public final class FileHashUtil {

    private FileHashUtil() {
    }

    /**
     * The hash sent with a file upload: the file's MD5.
     */
    public static String hash(File file) {
        return computeMd5(file);
    }

    /**
     * The file's MD5 as 32 lowercase hex digits, or null when it can't be read.
     */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger2.logException(e);
            return null;
        }
    }
}
