package cube.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cube.service.common.model.DeviceInfo;
import cube.service.message.MessageType;
import cube.service.message.model.FileMessage;
import cube.service.message.model.MessageEntity;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This device's description, plus the serial numbers and ids the SDK hands out.
 */
public final class DeviceInfoProvider {

    private static final String PLATFORM = "Android";

    private static final AtomicLong lastSerialNumber = new AtomicLong(0);

    private static final AtomicLong lastId = new AtomicLong(0);

    private static final Random random = new Random();

    private DeviceInfoProvider() {
    }

    /**
     * Builds the device info: model name, Android release, platform and a device id. The device id
     * is kept in SpUtil; the first call creates and stores a random one.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        String deviceId = SpUtil.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SpUtil.setDeviceId(deviceId);
        }

        DeviceInfo info = new DeviceInfo();
        info.setName(Build.MANUFACTURER + " " + Build.MODEL);
        info.setVersion(Build.VERSION.RELEASE);
        info.setPlatform(PLATFORM);
        info.setDeviceId(deviceId);
        return info;
    }

    public static void printDeviceInfo(String tag) {
        Logger2.info(tag, "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + " ABI " + TextUtils.join(",", Build.SUPPORTED_ABIS));
    }

    /**
     * A serial number unique per call in this process: milliseconds * 1000 plus a random part, and
     * always greater than the previous one. Stays below 2^53, so it survives JSON number parsing.
     */
    public static long generateSerialNumber() {
        long candidate = System.currentTimeMillis() * 1000 + random.nextInt(1000);
        while (true) {
            long prev = lastSerialNumber.get();
            long next = Math.max(candidate, prev + 1);
            if (lastSerialNumber.compareAndSet(prev, next)) {
                return next;
            }
        }
    }

    /**
     * A positive id unique in this process.
     */
    public static long generateId() {
        return lastId.incrementAndGet();
    }

    /**
     * Types whose message carries an attachment: a FileMessage or one of its subclasses.
     */
    public static boolean isFileType(MessageType type) {
        return type == MessageType.File
                || type == MessageType.Image
                || type == MessageType.VoiceClip
                || type == MessageType.VideoClip
                || type == MessageType.Whiteboard
                || type == MessageType.WhiteboardClip;
    }

    /**
     * Same set as isFileType: a message of this type is parsed into a FileMessage.
     */
    public static boolean isFileMessageType(MessageType type) {
        return isFileType(type);
    }

    public static boolean isFileMessage(MessageEntity message) {
        return message instanceof FileMessage;
    }
}
