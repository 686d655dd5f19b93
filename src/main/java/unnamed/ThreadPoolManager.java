/*
 * Shares two fixed-size executors across the app, one with six threads and one with two. Both are
 * created once, when getInstance first touches the holder class, and every caller gets the same
 * pools.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 对线程池进行了简单的封装
 */
public class ThreadPoolManager {

    private final static int LARGE_POOL_SIZE = 6;
    private final static int SMALL_POOL_SIZE = 2;

    private ExecutorService largePool;
    private ExecutorService smallPool;

    private ThreadPoolManager() {
        largePool = Executors.newFixedThreadPool(LARGE_POOL_SIZE);
        smallPool = Executors.newFixedThreadPool(SMALL_POOL_SIZE);
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolHolder.instance;
    }

    public ExecutorService getLargePool() {
        return largePool;
    }

    public ExecutorService getSmallPool() {
        return smallPool;
    }

    static class ThreadPoolHolder {
        public static ThreadPoolManager instance = new ThreadPoolManager();
    }
}
