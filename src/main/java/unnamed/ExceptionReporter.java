package unnamed;

/**
 * Name of CrashReporter used by the push receiver.
 */
public class ExceptionReporter extends CrashReporter {
    private ExceptionReporter() {
    }

    public static void report(Throwable error) {
        reportError(error);
    }
}
