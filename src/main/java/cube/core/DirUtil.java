package cube.core;

import java.io.File;

/**
 * Directory helper.
 */
public final class DirUtil {

    private DirUtil() {
    }

    /**
     * Creates the directory and its parents if they are missing; true when it exists afterwards.
     */
    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }
}
