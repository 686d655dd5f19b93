package unnamed;

/**
 * A bus event that asks the teacher list to refresh.
 */
public class AppEvent {
}
