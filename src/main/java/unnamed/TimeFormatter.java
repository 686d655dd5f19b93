package unnamed;

/**
 * Another name for TimeUtils, kept for its callers.
 */
public class TimeFormatter extends TimeUtils {
}
