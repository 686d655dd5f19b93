/*
 * volatile makes a value written on one thread visible to all the others.
 */
package unnamed;

/**
 * Remembers, for the running process, that a plain share succeeded.
 */
public class ShareHelper {

    private static volatile boolean shared;

    public static void markShared(boolean value) {
        shared = value;
    }
}
