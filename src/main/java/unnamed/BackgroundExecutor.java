/*
 * Runs background work on one shared worker thread created when the class loads, so runnables and
 * callables execute one at a time in submission order.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackgroundExecutor {

    private static ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    public static void runOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public static <V> Future<V> submitToBackground(Callable<V> task) {
        return executor.submit(task);
    }
}
