package cube.core;

import android.content.Context;

import java.io.IOException;

/**
 * Looks up files bundled in the app's assets.
 */
public final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * The path, relative to the assets root, of the top-level asset called name or name with any
     * extension (e.g. "cert" or "cert.dat"); null when there is none.
     */
    public static String findAssetPath(Context context, String name) {
        if (null == context || null == name) {
            return null;
        }
        try {
            String[] files = context.getAssets().list("");
            if (null == files) {
                return null;
            }
            for (String file : files) {
                if (file.equals(name) || file.startsWith(name + ".")) {
                    return file;
                }
            }
        } catch (IOException e) {
            Logger2.error(e);
        }
        return null;
    }
}
