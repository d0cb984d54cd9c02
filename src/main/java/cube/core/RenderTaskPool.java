/*
 * A process-wide singleton queue of RenderTasks, plus a set of every task id ever offered, so each
 * id is accepted at most once. add and obtain synchronize on the pool, and the id set has its own
 * lock.
 */
package cube.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class RenderTaskPool {
    private LinkedList<RenderTask> tasks = new LinkedList<>();
    private Set<Long> ids = new HashSet<>();

    /**
     * dont allow to create an instance from outside this class
     */
    private RenderTaskPool() {

    }

    private static RenderTaskPool instance = null;

    /**
     * double check locking mechanismus
     *
     * @return instance of Singleton
     */
    public static RenderTaskPool getInstance() {
        if (instance == null) {
            synchronized (RenderTaskPool.class) {
                if (instance == null) {
                    instance = new RenderTaskPool();
                }
            }
        }
        return instance;
    }


    /**
     * add a task to pool.
     *
     * @param task task to add
     */
    public synchronized void add(RenderTask task) {
        // isDuplicateId also records the id, and ids are never removed. A task taken out by obtain
        // therefore cannot be added again.
        if (!isDuplicateId(task.getId())) {
            tasks.addLast(task);
        }
    }

    /**
     * get a task from pool.
     *
     * @return deliverable tasks
     */
    public synchronized RenderTask obtain(Canvas canvas, Bitmap bitmap) {
        RenderTask task;
        // There are three cases. An empty pool builds a fresh, tile-less task that is not stored.
        // With two or more tasks, the head is removed and marked FINISHED. With exactly one, that
        // task stays queued, is marked EXECUTE and is returned on every call.
        if (tasks.size() == 0) {
            task = new RenderTask();
            task.setBitmap(bitmap);
            task.setCanvas(canvas);
            task.setState(RenderTask.State2.EXECUTE);
            return task;
        } else if (tasks.size() > 1) {
            task = tasks.removeFirst();
            task.setState(RenderTask.State2.FINISHED);
        } else {
            task = tasks.getLast();
            task.setState(RenderTask.State2.EXECUTE);
        }
        task.setBitmap(bitmap);
        task.setCanvas(canvas);
        return task;
    }

    public boolean isDuplicateId(long id) {
        synchronized (ids) {
            if (ids.contains(id)) {
                return true;
            } else {
                ids.add(id);
                return false;
            }
        }
    }
}
