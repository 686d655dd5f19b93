package unnamed;

/**
 * Posted on the event bus when a practice has been submitted, so lists of practice records can
 * reload.
 */
public class FinishedRefreshEvent {
}
