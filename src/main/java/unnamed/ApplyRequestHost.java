package unnamed;

/**
 * Another name for AnalyticsNameProvider, kept for the screens that implement it.
 */
public interface ApplyRequestHost extends AnalyticsNameProvider {
}
