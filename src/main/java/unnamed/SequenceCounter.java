/*
 * Issues consecutive ints starting at 0 from one synchronized static counter; getAndAdd returns
 * the value before adding num.
 */
package unnamed;

/**
 * 全局递增序列的计数器
 */
public class SequenceCounter {
    private static int counter = 0;

    public static int next() {
        return getAndAdd(1);
    }

    /**
     * 获取counter的实时值并更新
     */
    public static synchronized int getAndAdd(int num) {
        int result = counter;
        counter += num;
        return result;
    }
}
