/*
 * Locates, size-checks, scales and writes media files for messages, using directories supplied by
 * SpUtil. The find methods build a File from a directory and a name and return it only if it
 * exists, with the thumb directory as the shared cache and fallback. Image scaling flows from
 * computeScaledDimensions, which fits a width and height inside maxDim keeping their ratio, into
 * resizeBitmap, which draws the bitmap through a scaling Matrix. compressImageFile and saveBitmap
 * then write the result as JPEG.
 */
package cube.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cube.service.message.MessageType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 媒体文件工具。
 */
public class MediaFileUtils {

    /**
     * 104,857,600 bytes; a file of exactly this length is not too large, one byte more is.
     */
    private static int maxFileSize = 1024 * 1024 * 100;//100M.

    public static File findFile(String originalName) {
        File file = new File(SpUtil.getThumbPath(), originalName);
        return file.exists() ? file : null;
    }

    /**
     * Returns true for a null or missing file, the same answer as for an oversize one.
     */
    public static boolean isTooLarge(File file) {
        if (null != file && file.exists()) {
            return file.length() > maxFileSize;
        }
        return true;
    }

    public static File findMessageFile(MessageType type, String originalName) {
        if (null == originalName) {
            return null;
        }
        // Each type looks in its own directory first; a type with no branch here, or a name not
        // found there, falls through to the thumb directory. Example: a VoiceClip name absent from
        // the voice path is returned from the thumb path if it exists there, else null.
        if (type == MessageType.VoiceClip) {
            File file = new File(SpUtil.getVoicePath(), originalName);
            if (file.exists()) {
                return file;
            }
        } else if (type == MessageType.Image) {
            File file = new File(SpUtil.getImagePath(), originalName);
            if (file.exists()) {
                return file;
            }
        } else if (type == MessageType.File) {
            File file = new File(SpUtil.getFilePath(), originalName);
            if (file.exists()) {
                return file;
            }
        } else if (type == MessageType.VideoClip) {
            File file = new File(SpUtil.getVideoPath(), originalName);
            if (file.exists()) {
                return file;
            }
        } else if (type == MessageType.Whiteboard) {
            File file = new File(SpUtil.getWbPath(), originalName);
            if (file.exists()) {
                return file;
            }
        }

        File cacheFile = new File(SpUtil.getThumbPath(), originalName);
        if (cacheFile.exists()) {
            return cacheFile;
        }
        return null;
    }

    /**
     * type is not consulted: only the thumb directory is searched.
     */
    public static File findCachedFile(MessageType type, String originalName) {
        if (null == originalName) {
            return null;
        }

        {
            File file = new File(SpUtil.getThumbPath(), originalName);
            if (null != file && file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * destPath is joined to the base path by string concatenation, so it must carry its own
     * leading separator; null searches the base directory itself.
     */
    public static File findFileInDir(String destPath, String originalName) {
        if (null != destPath) {
            File file = new File(SpUtil.getFileYunPath() + destPath, originalName);
            if (file.exists()) {
                return file;
            }
        } else {
            File file = new File(SpUtil.getFileYunPath(), originalName);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxDim, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        if (null == bitmap) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Only width and height drive the result; a bitmap already within maxDim goes through
        // resizeBitmap at scale 1.
        int[] newSize = computeScaledDimensions(new int[]{width, height}, maxDim);

        return resizeBitmap(bitmap, newSize[0], newSize[1]);
    }

    public static File compressImageFile(File imageFile, int maxDim, int quality) {
        try {
            if (null == imageFile) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image bounds, without allocating pixels, so the target
            // size can be computed.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            int[] result = computeScaledDimensions(new int[]{options.outWidth, options.outHeight}, maxDim);
            options.outWidth = result[0];
            options.outHeight = result[1];

            options.inJustDecodeBounds = false;
            // Second pass decodes the pixels; a file that does not decode as an image yields null
            // here and the method returns null.
            Bitmap compressedBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (null == compressedBitmap) {
                return null;
            }
            compressedBitmap = resizeBitmap(compressedBitmap, result[0], result[1]);

            // The name part keeps its leading separator: /a/b/pic.png gives /pic.png, written
            // under the thumb directory as JPEG content whatever its extension, replacing any file
            // of that name.
            File compressedFile = new File(SpUtil.getThumbPath(),
                    imageFile.getAbsolutePath().substring(imageFile.getAbsolutePath().lastIndexOf(File.separator)));
            if (!compressedFile.exists()) {
                compressedFile.getParentFile().mkdirs();
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(compressedFile));
            try {
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                out.close();
            }

            return compressedFile;
        } catch (Exception e) {
            return null;
        }
    }

    public static int[] computeScaledDimensions(int[] inSize, int maxDim) {
        // Example: 4000x3000 with maxDim 1000 gives ratio 0.25 and 1000x750; the longer side
        // becomes exactly maxDim and the cast truncates any fraction. An input already within
        // bounds is returned as the same array, not a copy.
        if (inSize[0] <= maxDim && inSize[1] <= maxDim) {
            return inSize;
        }

        int[] outSize = new int[2];

        double ratio = (double) maxDim / (double) Math.max(inSize[0], inSize[1]);
        outSize[0] = (int) ((double) inSize[0] * ratio);
        outSize[1] = (int) ((double) inSize[1] * ratio);
        return outSize;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap newBitmap = null;
        if (null != bitmap) {
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            // Separate x and y factors make the output exactly width by height even when that
            // ratio differs from the source; true turns on filtering while scaling.
            float scaleWidth = ((float) width) / (float) oldWidth;
            float scaleHeight = ((float) height) / (float) oldHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
        }
        return newBitmap;
    }

    public static void saveBitmap(String destFile, Bitmap bitmap, int quality) throws Exception {
        if (null != bitmap) {
            // The folder is the path up to the last separator and is created if absent; destFile
            // must contain a separator or substring throws.
            File folder = new File(destFile.substring(0, destFile.lastIndexOf(File.separator)));
            if (!folder.exists()) {
                folder.mkdirs();
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                out.close();
            }
        }
    }
}
