package cube.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * Decoder for image raw data
 */
public class ImageCodec {

    /**
     * Decompress gzip data
     * @param src gzip compressed data
     * @return byte[] uncompressed, or null if src is null or empty
     */
    public static byte[] gunzip(byte[] src) {
        // Null or empty input returns null, but a stream that fails partway still returns what was
        // decoded before the error, which can be an empty array.
        if (null == src || src.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream stream = new ByteArrayInputStream(src);
        GZIPInputStream ungzip = null;
        try {
            ungzip = new GZIPInputStream(stream);
            byte[] buffer = new byte[256];
            int n;
            // A read of 0 bytes keeps the loop going; only -1 at end of stream stops it.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger2.error("gzip uncompress error.", e);
        } finally {
            if (ungzip != null) {
                try {
                    ungzip.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return out.toByteArray();
    }

    private static Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decode gzip wrapped LZ4 compressed data to Bitmap.
     * The unzipped data starts with a 2-byte width and a 2-byte height, followed by the LZ4 block.
     * @param useBytes gzip compressed data
     * @return the bitmap, or null if the data is too short or the size is out of range
     */
    public static Bitmap decodeLz4Bitmap(byte[] useBytes) {
        byte[] bytes = ImageCodec.gunzip(useBytes);
        // Four bytes is the smallest size that holds the header; the LZ4 block is not checked for
        // length.
        if (null == bytes || bytes.length < 4) {
            return null;
        }

        // The width is a little-endian unsigned 16-bit value, for example bytes 0x20, 0x03 give
        // 0x0320 = 800.
        int width = (bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00);
        int height = (bytes[2] & 0xFF) | ((bytes[3] << 8) & 0xFF00);
        // Four bytes per pixel, so 800 x 600 needs 1,920,000 bytes.
        int maxLength = width * height * 4;

        // Both sides must be 1 to 999, so the buffer is at most 999 * 999 * 4 = 3,992,004 bytes.
        if (width < 1000 && width > 0 && height > 0 && height < 1000) {
            byte[] decompressedBuffer = new byte[maxLength];
            // 将BitmapByte数组进行解码
            LZ4SafeDecompressor decompressor = LZ4Factory.fastestInstance().safeDecompressor();
            // The output may not exceed maxLength; the buffer keeps its full size whatever the
            // decompressed length.
            decompressor.decompress(bytes, 4, bytes.length - 4, decompressedBuffer, 0, maxLength);

            return ImageCodec.toBitmap(decompressedBuffer, width, height);
        }

        return null;
    }

    /**
     * Convert byte stream to Bitmap.
     * @param bytes RGBA bytes
     * @param width bitmap width
     * @param height bitmap height
     * @return the bitmap, or null if bytes is empty
     */
    public static Bitmap toBitmap(byte[] bytes, int width, int height) {
        int[] colors = toArgbPixels(bytes);
        if (colors == null) {
            return null;
        }
        // The stride equals width, so colors must hold at least width * height entries.
        return Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Reads R, G, B, A byte groups and packs each into one ARGB int. If the length is not a
     * multiple of 4, the last 1 to 3 bytes are dropped.
     */
    private static int[] toArgbPixels(byte[] bytes) {
        int length = bytes.length;
        if (length == 0) {
            return null;
        }

        byte a, r, g, b;
        int[] colors = new int[length / 4];
        for (int i = 0; i < colors.length; i++) {
            a = bytes[i * 4 + 3];
            r = bytes[i * 4];
            g = bytes[i * 4 + 1];
            b = bytes[i * 4 + 2];
            // Bytes are signed, so each shift sign-extends; the masks keep one channel each, for
            // example (byte) 0xFF << 16 gives 0xFFFF0000 and the mask leaves 0x00FF0000.
            colors[i] = (a << 24 & 0xFF000000) | (r << 16 & 0x00FF0000) | (g << 8 & 0x0000FF00) | (b & 0x000000FF);
        }

        return colors;
    }

    /**
     * Trim trailing zeros.
     * @param bytes argument
     * @return A trimmed byte data.
     */
    public static byte[] trimTrailingZeros(byte[] bytes) {
        // [1, 0, 2, 0, 0] gives [1, 0, 2]; all zeros gives an empty array; no trailing zero gives
        // a full copy.
        int end = bytes.length;
        for (int i = bytes.length - 1; i > -1; --i) {
            if (bytes[i] == 0) {
                end = i;
            } else {
                break;
            }
        }

        byte[] result = new byte[end];
        System.arraycopy(bytes, 0, result, 0, result.length);
        return result;
    }
}
