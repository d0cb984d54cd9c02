package cube.core;

/**
 * Hands callbacks to the main thread through MainThreadExecutor.
 */
public final class CallbackDispatcher {

    private CallbackDispatcher() {
    }

    public static void dispatch(Runnable runnable) {
        MainThreadExecutor.post(runnable);
    }

    public static void post(Runnable runnable) {
        MainThreadExecutor.post(runnable);
    }
}
