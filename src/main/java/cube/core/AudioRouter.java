package cube.core;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio to the speaker, the earpiece, a wired headset or a bluetooth headset. start()
 * puts the audio system in communication mode and follows headsets being plugged in and out;
 * stop() restores the earlier settings.
 */
public final class AudioRouter {

    private static final String TAG = "fldyaudiorouter";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    /**
     * The selected device or the set of available devices changed.
     */
    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selected, Set<AudioDevice> available);
    }

    /**
     * A wired or a bluetooth headset appeared or went away.
     */
    public interface AudioRouteListener {
        void onAudioRouteChanged(boolean wired, boolean bluetooth);
    }

    public static AudioRouter create(Context context) {
        return new AudioRouter(context);
    }

    private final AudioManager audioManager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioDeviceListener deviceListener;

    private AudioRouteListener routeListener;

    private boolean running = false;

    private int savedMode;

    private boolean savedSpeakerOn;

    private boolean wired = false;

    private boolean bluetooth = false;

    private Set<AudioDevice> available = EnumSet.noneOf(AudioDevice.class);

    /**
     * The device the user chose, kept while it stays available.
     */
    private AudioDevice userSelected = null;

    private AudioDevice selected = AudioDevice.EARPIECE;

    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            update();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            update();
        }
    };

    private AudioRouter(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioDeviceListener deviceListener, AudioRouteListener routeListener) {
        if (running) {
            return;
        }
        running = true;
        this.deviceListener = deviceListener;
        this.routeListener = routeListener;

        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        update();
        audioManager.registerAudioDeviceCallback(deviceCallback, handler);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
        if (AudioDevice.BLUETOOTH == selected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        deviceListener = null;
        routeListener = null;
        userSelected = null;
    }

    /**
     * Routes audio to device if it is available now.
     */
    public void selectAudioDevice(AudioDevice device) {
        if (!available.contains(device)) {
            Logger2.warn(TAG, "selectAudioDevice: " + device + " not in " + available);
            return;
        }
        userSelected = device;
        apply(device);
    }

    public AudioDevice getSelectedDevice() {
        return selected;
    }

    private void update() {
        boolean nowWired = false;
        boolean nowBluetooth = false;
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    nowWired = true;
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    nowBluetooth = true;
                    break;
                default:
                    break;
            }
        }

        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        // A plugged headset takes the place of the earpiece.
        devices.add(nowWired ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
        if (nowBluetooth) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        available = devices;

        AudioDevice target;
        if (null != userSelected && devices.contains(userSelected)
                && nowWired == wired && nowBluetooth == bluetooth) {
            target = userSelected;
        } else if (nowBluetooth) {
            target = AudioDevice.BLUETOOTH;
        } else if (nowWired) {
            target = AudioDevice.WIRED_HEADSET;
        } else if (null != userSelected && devices.contains(userSelected)) {
            target = userSelected;
        } else {
            target = AudioDevice.EARPIECE;
        }

        boolean routeChanged = nowWired != wired || nowBluetooth != bluetooth;
        wired = nowWired;
        bluetooth = nowBluetooth;
        apply(target);

        if (routeChanged && null != routeListener) {
            routeListener.onAudioRouteChanged(wired, bluetooth);
        }
    }

    private void apply(AudioDevice device) {
        if (AudioDevice.BLUETOOTH == selected && AudioDevice.BLUETOOTH != device) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case BLUETOOTH:
                audioManager.setSpeakerphoneOn(false);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                break;
            default:
                audioManager.setSpeakerphoneOn(false);
                break;
        }
        selected = device;
        Logger2.debug(TAG, "audio device: " + device + " of " + available);
        if (null != deviceListener) {
            deviceListener.onAudioDeviceChanged(device, Collections.unmodifiableSet(available));
        }
    }
}
