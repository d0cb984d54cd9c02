/*
 * Runs tasks on two lazily created shared pools: a fixed pool for immediate work and a smaller
 * scheduled pool for delayed or repeating work. The singleton and both pools are built on first
 * use, with double-checked locking on the class. One-shot delayed tasks are remembered by their
 * Runnable so they can be cancelled one at a time or all at once.
 */
package cube.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    /**
     * Twice the processor count plus one: for example, 4 processors give 9 fixed threads and 9/2+1
     * = 5 scheduled threads. The guard uses 2 when availableProcessors reports zero or less.
     */
    private static int POOL_SIZE = 2 * ((Runtime.getRuntime().availableProcessors() > 0) ? Runtime.getRuntime().availableProcessors() : 2) + 1;

    /**
     * volatile makes the double-checked null tests see a fully built executor.
     */
    private volatile static ExecutorService executor;
    private volatile static ScheduledExecutorService scheduledExecutor ;
    /**
     * Maps each scheduled Runnable to its latest future; access is guarded by synchronizing on the
     * map itself.
     */
    private static HashMap<Runnable, ScheduledFuture> scheduledTasks = new HashMap<>();
    private volatile static ThreadPool instance;

    private ThreadPool(){}

    private static ThreadPool getInstance() {
        if(instance == null){
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    private ExecutorService getExecutor() {
        if(executor == null){
            synchronized (ThreadPool.class){
                if(executor == null){
                    executor = Executors.newFixedThreadPool(POOL_SIZE);
                }
            }
        }
        return executor;
    }

    private ScheduledExecutorService getScheduledExecutor() {
        if(scheduledExecutor == null){
            synchronized (ThreadPool.class){
                if(scheduledExecutor == null){
                    scheduledExecutor = Executors.newScheduledThreadPool(POOL_SIZE/2+1);
                }
            }
        }
        return scheduledExecutor;
    }

    public static void execute2(Runnable runnable){
        getInstance().getExecutor().execute(runnable);
    }

    public static void schedule2(Runnable runnable, long delay) {
        ScheduledFuture s = getInstance().getScheduledExecutor().schedule(runnable, delay, TimeUnit.MILLISECONDS);
        // Scheduling the same runnable again replaces its entry, so cancel2 reaches only the latest
        // future. Entries stay until cancelled.
        synchronized (scheduledTasks) {
            scheduledTasks.put(runnable, s);
        }
    }

    public static void scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay){
        // Not tracked in scheduledTasks, so cancel2 and cancelAll cannot stop it.
        getInstance().getScheduledExecutor().scheduleWithFixedDelay(runnable, initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    public static void cancel2(Runnable runnable){
        synchronized (scheduledTasks) {
            ScheduledFuture s = scheduledTasks.remove(runnable);
            if (s != null)
                s.cancel(true);
        }
    }

    /**
     * Cancels each tracked future with interruption and empties the map; fixed-delay tasks and
     * work sent through execute2 keep running.
     */
    public static void cancelAll(){
        synchronized (scheduledTasks) {
            for(Map.Entry<Runnable, ScheduledFuture> entry: scheduledTasks.entrySet()){
                entry.getValue().cancel(true);
            }
            scheduledTasks.clear();
        }
    }
}
