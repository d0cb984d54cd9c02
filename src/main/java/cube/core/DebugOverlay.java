package cube.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;

/**
 * In debug builds of the engine, a small text window over the call's video that shows the call
 * media settings (video codec, audio codec, video enabled, audio enabled). It needs the app's
 * permission to draw over other apps.
 */
public final class DebugOverlay {

    private static final String TAG = "fldydebugoverlay";

    private final Context context;

    private TextView view;

    public DebugOverlay(Context context) {
        this.context = context;
    }

    /**
     * True when the app may show an overlay window.
     */
    public static boolean isEnabled() {
        Context context = CubeEngine.getInstance().getContext();
        if (null == context) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void show() {
        if (null != view) {
            return;
        }
        RTCService rtc = RTCService.getInstance();
        view = new TextView(context);
        view.setTextColor(Color.GREEN);
        view.setBackgroundColor(0x80000000);
        view.setText("video: " + rtc.getVideoCodec() + " " + (rtc.isVideoEnabled() ? "on" : "off")
                + "\naudio: " + CubeEngine.getInstance().getCubeConfig().getAudioCodec() + " "
                + (rtc.isAudioEnabled() ? "on" : "off"));

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        try {
            windowManager().addView(view, params);
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "show: " + e.getMessage());
            view = null;
        }
    }

    public void hide() {
        if (null != view) {
            try {
                windowManager().removeView(view);
            } catch (RuntimeException e) {
                Logger2.warn(TAG, "hide: " + e.getMessage());
            }
        }
    }

    /**
     * Drops the window; a later show() builds a new one.
     */
    public void release() {
        view = null;
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
