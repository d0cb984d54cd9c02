package cube.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the license cached by LicenseService, the file cube.license in the app files directory
 * (SpUtil.getLicenseFile).
 */
public final class LicenseStorage {

    private LicenseStorage() {
    }

    /**
     * The cached license bytes, or null when there is none or it can't be read.
     */
    public static byte[] readLicense(Context context) {
        File file = new File(context.getFilesDir(), "cube.license");
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return FileUtil.readBytes(in);
        } catch (IOException e) {
            Logger2.logException(e);
            return null;
        }
    }
}
