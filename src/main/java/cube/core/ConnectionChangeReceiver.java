package cube.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity changes and the minute tick, and passes them to the registered
 * ConnectionListener3s: onConnectionChange(connected) when the connected state flips, and
 * onTimeTick(count) every 5 minutes.
 * <p>
 * register(Context)/unregister(Context) attach the receiver to the app; register/unregister with a
 * listener only change the listener list.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final int TICK_MINUTES = 5;

    private final List<ConnectionListener3> listeners = new CopyOnWriteArrayList<>();

    private boolean registered = false;

    private Boolean lastConnected = null;

    private int minutes = 0;

    public static ConnectionChangeReceiver getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ConnectionChangeReceiver INSTANCE = new ConnectionChangeReceiver();
    }

    private ConnectionChangeReceiver() {
    }

    public synchronized void register(Context context) {
        if (registered || null == context) {
            return;
        }
        Context app = context.getApplicationContext();
        lastConnected = NetworkUtils.isNetworkConnected(app);
        minutes = 0;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_TIME_TICK);
        app.registerReceiver(this, filter);
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (!registered || null == context) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(this);
        registered = false;
    }

    public void register(ConnectionListener3 listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ConnectionListener3 listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean connected = NetworkUtils.isNetworkConnected(context);
            synchronized (this) {
                if (null != lastConnected && lastConnected == connected) {
                    return;
                }
                lastConnected = connected;
            }
            Logger2.debug("ConnectionChangeReceiver: connected=" + connected
                    + " " + NetworkUtils.getNetworkStatus(context));
            for (ConnectionListener3 listener : listeners) {
                listener.onConnectionChange(connected);
            }
        } else if (Intent.ACTION_TIME_TICK.equals(action)) {
            int count;
            synchronized (this) {
                ++minutes;
                if (minutes % TICK_MINUTES != 0) {
                    return;
                }
                count = minutes / TICK_MINUTES;
            }
            for (ConnectionListener3 listener : listeners) {
                listener.onTimeTick(count);
            }
        }
    }
}
