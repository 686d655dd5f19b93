/*
 * Adds nothing to CrashReporter; its private constructor prevents any outside instance.
 */
package unnamed;

/**
 * Second name of CrashReporter used by the database and image helpers.
 */
public class CrashReporter2 extends CrashReporter {
    private CrashReporter2() {
    }
}
