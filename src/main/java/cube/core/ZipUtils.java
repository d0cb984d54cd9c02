/*
 * Writes and reads UTF-8 text files, and packs or unpacks whole folders as zip archives. zipFolder
 * hands the root folder to addEntries, which walks it depth-first and writes one entry per regular
 * file, named by the folder path below the root plus an optional root prefix. Folders get no
 * entries of their own, so empty folders are lost. unzip reads the entries in order, rejects any
 * whose resolved path leaves the destination, and streams each file's bytes out. FileUtil does the
 * byte reading and the folder creation.
 */
package cube.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of whiteboard files and certificates, and the text files inside them (UTF-8).
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    public static void writeToFile(String content, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readToString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(FileUtil.readBytes(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Zips every file under srcDir into zipPath. With includeDir the entries start with the
     * folder's own name ("123/123.wb"), so unzipping next to the archive gives the folder back.
     */
    public static void zipFolder(String srcDir, String zipPath, boolean includeDir) throws IOException {
        File src = new File(srcDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addEntries(out, src, includeDir ? src.getName() + "/" : "");
        }
    }

    /**
     * Unzips the archive into the folder destDir.
     */
    public static void unzip(File destDir, File zipFile) throws IOException {
        FileUtil.createDirs(destDir);
        // Canonical form resolves ".." and links, so the prefix test below compares real
        // locations.
        String destRoot = destDir.getCanonicalPath();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                // The separator suffix matters: for root "/data/wb", an entry resolving to
                // "/data/wb2/x" shares the plain prefix and would pass without it.
                if (!targetPath.equals(destRoot) && !targetPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Zip entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtil.createDirs(target);
                    continue;
                }
                // Parent folders are made here because archives, including those zipFolder writes,
                // need not carry folder entries.
                FileUtil.createDirs(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one file.
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Same as unzip(File, File), with the arguments in the other order.
     */
    public static void unzip(File zipFile, String destPath) throws IOException {
        unzip(new File(destPath), zipFile);
    }

    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a folder or cannot be listed; then nothing is
        // added.
        if (null == files) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // The prefix grows one folder name per level, so "a/b/c.txt" keeps its relative
                // path.
                addEntries(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                out.write(FileUtil.readBytes(in));
            }
            out.closeEntry();
        }
    }
}
