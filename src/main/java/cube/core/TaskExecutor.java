package cube.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background executor for the engine's one-off tasks (file transfer queues, licence time sync).
 * It is created on first use; shutdown stops it, and the next execute creates a new one.
 */
public final class TaskExecutor {

    private static ExecutorService executor;

    private TaskExecutor() {
    }

    private static synchronized ExecutorService getExecutor() {
        if (null == executor) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    public static void execute2(Runnable runnable) {
        execute(runnable);
    }

    /**
     * Lets running tasks finish and refuses new ones on the old executor.
     */
    public static synchronized void shutdown() {
        if (null != executor) {
            executor.shutdown();
            executor = null;
        }
    }
}
