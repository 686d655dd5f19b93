package unnamed;

/**
 * A highlighted value of a radar chart (MPAndroidChart 1.x Highlight); the app only ever clears highlights.
 */
public class Highlight {
}
