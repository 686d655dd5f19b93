package unnamed;

/**
 * A highlighted slice of a pie chart (MPAndroidChart 1.x Highlight); the app only ever clears highlights.
 */
public class ChartHighlight {
}
