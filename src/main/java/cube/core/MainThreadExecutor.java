package cube.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread. Every call queues the runnable on the main Looper, so it always
 * runs later, even when called from the main thread.
 */
public final class MainThreadExecutor {

    private static Handler handler;

    private MainThreadExecutor() {
    }

    private static synchronized Handler getHandler() {
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void execute(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    /**
     * Drops the handler; runnables already queued still run. The next call creates a new one.
     */
    public static synchronized void release() {
        handler = null;
    }
}
