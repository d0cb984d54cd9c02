/*
 * Puts the connection manager to sleep when the app's last started activity stops and wakes it
 * when the first one starts again, but only while the engine is started. It counts activity starts
 * and stops through one ActivityLifecycleCallbacks object, which the engine registers on the
 * application at startup and removes at shutdown.
 */
package cube.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import cube.service.CubeEngine;

public class LifecycleManager {

    private final static String TAG = "LifecycleManager";

    private static LifecycleManager INSTANCE = new LifecycleManager();

    private LifecycleManager() {
    }

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    public void unregisterCallbacks(Context context) {
        if (null != callbacks) {
            // Finds the Application from an Activity or Service; any other context is cast to
            // Application directly and throws ClassCastException if it is not one.
            if (context instanceof Activity) {
                ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(callbacks);
            } else if (context instanceof Service) {
                ((Service) context).getApplication().unregisterActivityLifecycleCallbacks(callbacks);
            } else {
                ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    public void registerCallbacks(Context context) {
        if (null != callbacks) {
            if (context instanceof Activity) {
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(callbacks);
            } else if (context instanceof Service) {
                ((Service) context).getApplication().registerActivityLifecycleCallbacks(callbacks);
            } else {
                ((Application) context).registerActivityLifecycleCallbacks(callbacks);
            }
        }
    }

    /**
     * Number of activities between onActivityStarted and onActivityStopped; Android delivers these
     * callbacks on the main thread.
     */
    private int startedCount = 0;
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        public void onActivityStarted(Activity activity) {
            startedCount++;

            // True when the count has just gone from 0 to 1, for example when the app returns to
            // the foreground.
            if (0 == startedCount - 1 && CubeEngine.getInstance().isStarted()) {
                synchronized (this) {
                    Logger2.debug("CubeEngine#Resume NetworkStatus:" + NetworkUtils.getNetworkStatus(CubeEngine.getInstance().getContext()));

                    ConnectionManager.getInstance().wakeup();
                }
            }
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
            startedCount--;
            // True when the last started activity stops and the count returns to 0.
            if (0 == startedCount && CubeEngine.getInstance().isStarted()) {
                synchronized (this) {
                    Logger2.debug("CubeEngine#Pause");

                    ConnectionManager.getInstance().sleep();
                }
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    };
}
