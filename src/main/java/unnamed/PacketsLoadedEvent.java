package unnamed;

/**
 * Posted when claimed red packets have been shown.
 */
public class PacketsLoadedEvent {
}
