/*
 * Caches the activity info from LoadingPageHelper. initialize must run before getPageInfo, which
 * otherwise returns null, and later changes are not seen until initialize runs again.
 */
package unnamed;

/**
 * Holds the main screen's page info: the activity configured by the loading pages
 * ("loading_activity_info"), read once when the main screen starts.
 */
public class TabStateManager {
    private MainPageInfo pageInfo;

    public void initialize() {
        pageInfo = LoadingPageHelper.getInstance().getActivityInfo();
    }

    /**
     * @return the page info, or null when none is stored or it does not parse.
     */
    public MainPageInfo getPageInfo() {
        return pageInfo;
    }
}
