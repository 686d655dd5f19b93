/*
 * Hands out sequential ints, starting at 0, from one shared atomic counter; both methods draw from
 * the same sequence.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int nextId() {
        return counter.getAndIncrement();
    }

    public static String nextIdString() {
        return Integer.toString(counter.getAndIncrement());
    }
}
