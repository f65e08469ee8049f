package app.core.framework.proxy.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background pool for work off the main thread; callers post UI work back themselves.
 */
public class TaskExecutor {

    private static ExecutorService sExecutor;

    private static synchronized ExecutorService getExecutor() {
        if (sExecutor == null) {
            // A cached pool creates threads on demand and reuses idle ones, so there is no limit
            // on concurrent tasks.
            sExecutor = Executors.newCachedThreadPool();
        }
        return sExecutor;
    }

    public static void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    /**
     * Lets the work already handed in finish and starts a new pool for the next tasks.
     */
    public static synchronized void reset() {
        if (sExecutor != null) {
            // shutdown, not shutdownNow, so queued and running tasks still finish. The next
            // execute creates a fresh pool.
            sExecutor.shutdown();
            sExecutor = null;
        }
    }
}
