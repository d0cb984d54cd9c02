/*
 * Helpers for checking which thread code runs on and for blocking waits that complete despite
 * interrupts. The blocking helpers catch InterruptedException while waiting and set the caller's
 * interrupt flag again once done, so the interrupt is delayed rather than lost. postAndWait runs a
 * Callable on a Handler's looper thread and waits on a CountDownLatch through awaitLatch. It
 * rethrows any failure as a RuntimeException whose stack trace joins the worker's frames and the
 * caller's frames.
 */
package cube.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    /**
     * Utility class to be used for checking that a method is called on the correct thread.
     */
    public static class ThreadChecker {
        /**
         * Bound at construction to the creating thread; detachThread clears it so the next
         * checkThread call binds to whichever thread calls it.
         */
        private Thread ownerThread;

        public ThreadChecker() {
            this.ownerThread = Thread.currentThread();
        }

        public void checkThread() {
            if (this.ownerThread == null) {
                this.ownerThread = Thread.currentThread();
            }
            if (Thread.currentThread() != this.ownerThread) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public void detachThread() {
            this.ownerThread = null;
        }
    }

    public static void assertMainThread()  {
        // Compares the current thread against the main Looper's thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    public static abstract interface BlockingCall {
        public abstract void run2() throws InterruptedException;
    }


    /**
     * Block current thread with InterruptedExceptions ignored.
     */
    public static void runUninterruptibly(BlockingCall call)  {
        boolean receivedInterrupt = false;
        // Retries call.run2() from the start after every interrupt, so a call that keeps being
        // interrupted never returns. The interrupt flag is restored only after a run completes.
        while (true) {
            try {
                call.run2();
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel this operation,
                // but we should preserve the information and pass it along.
                receivedInterrupt = true;
            }
        }
        if (receivedInterrupt) {
            // Restore the interrupted status by reinterrupting the thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Joins a thread with a timeout, preserving interruptions of the caller thread.
     * Returns true if the thread has finished.
     */
    public static boolean joinWithTimeout(Thread thread, long timeout) {
        boolean receivedInterrupt = false;
        final long tick = SystemClock.elapsedRealtime();
        long timeoutLeft = timeout;
        // After an interrupt, the remaining time is recomputed from the start tick. For example, a
        // timeout of 1000 interrupted at 300 ms leaves 700. A timeout of zero or less skips join
        // entirely, which avoids join(0) waiting forever.
        while (timeoutLeft > 0) {
            try {
                thread.join(timeoutLeft);
                break;
            } catch (InterruptedException e) {
                receivedInterrupt = true;
                timeoutLeft = timeout - (SystemClock.elapsedRealtime() - tick);
            }
        }

        if (receivedInterrupt)
        {
            Thread.currentThread().interrupt();
        }
        // The result comes from isAlive, not from how the loop ended.
        return !thread.isAlive();
    }

    public static void joinUninterruptibly(final Thread thread) {

        runUninterruptibly(new BlockingCall()
        {
            public void run2() throws InterruptedException
            {
                thread.join();
            }
        });
    }

    public static void awaitLatch(final CountDownLatch latch)   {

        runUninterruptibly(new BlockingCall()
        {
            public void run2() throws InterruptedException
            {
                latch.await();
            }
        });
    }

    public static boolean awaitLatchWithTimeout(final CountDownLatch latch, final long timeout)
    {
        boolean receivedInterrupt = false;
        final long tick = SystemClock.elapsedRealtime();
        long timeoutLeft = timeout;
        // Stays false if interrupts use up the time, so false means the latch did not reach zero
        // before the deadline.
        boolean result = false;
        while (true) {
            try {
                // With a timeout of zero or less, await returns at once with the latch's current
                // state.
                result = latch.await(timeoutLeft, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                receivedInterrupt = true;
                timeoutLeft = timeout - (SystemClock.elapsedRealtime() - tick);
                if (timeoutLeft <= 0) {
                    break;
                }
            }
        }
        if (receivedInterrupt) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public static void waitUninterruptibly(final Object monitor) {
        runUninterruptibly(new BlockingCall() {
            public void run2() throws InterruptedException {
                // monitor.wait requires the caller to hold monitor's lock, or it throws
                // IllegalMonitorStateException. Any wakeup, spurious or not, ends the wait.
                monitor.wait();
            }
        });
    }

    /**
     * Post |callable| to |handler| and wait for the result.
     */
    public static <V> V postAndWait(Handler handler, final Callable<V> callable)  {
        // When already on the handler's thread, the callable runs inline, because posting and then
        // waiting would block that looper forever.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
      }
    }

      class ResultHolder {
        public V value;
    }
        final ResultHolder result = new ResultHolder();

        class ExceptionHolder {
            Exception e;
        }

        final ExceptionHolder exceptionHolder = new ExceptionHolder();
      final CountDownLatch barrier = new CountDownLatch(1);

        // The latch is counted down even when the callable throws, so the waiting thread wakes
        // once the task has run.
        handler.post(new Runnable() {
            public void run() {
                try
                {
                    result.value = callable.call();
                } catch(Exception e) {
                    exceptionHolder.e = e;
                }
                barrier.countDown();
            }
        }
        );

        ThreadUtils.awaitLatch(barrier);

        if (exceptionHolder.e != null) {
            RuntimeException runtimeException = new RuntimeException(exceptionHolder.e);
            // The worker's frames come first, followed by the caller's frames, so the trace shows
            // where the failure happened and who waited for it.
            runtimeException.setStackTrace(concatStackTraces(exceptionHolder.e.getStackTrace(), runtimeException.getStackTrace()));
            throw runtimeException;
        }

        return result.value;
    }

    /**
     * Post |runner| to |handler| and wait for completion.
     */
    public static void postAndWait(Handler handler, final Runnable runnable) {
        // Wraps the Runnable in a Callable that returns null, so the generic overload does the
        // posting, waiting and exception wrapping.
        postAndWait(handler, new Callable() {
            public Void runVoid() {
                runnable.run();
                return null;
            }

            @Override
            public Object call() throws Exception {
                return runVoid();
            }
        });
    }

    static StackTraceElement[] concatStackTraces(StackTraceElement[] inner, StackTraceElement[] outer)
    {
        // The combined array's length is the sum of both lengths, with the inner frames copied
        // first and the outer frames after them.
        StackTraceElement[] combined = new StackTraceElement[outer.length + inner.length];
        System.arraycopy(inner, 0, combined, 0, inner.length);
        System.arraycopy(outer, 0, combined, inner.length, outer.length);
        return combined;
    }


}
