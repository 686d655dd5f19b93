/*
 * Stores the analytics app id and channel in static fields and writes them to the debug log. The
 * Context argument is not used here.
 */
package unnamed;

import android.content.Context;

/**
 * Sets the TalkingData app id and channel before TCAgent.init starts the agent.
 */
public class AnalyticsInitializer {
    private static String appId;
    private static String channel;

    public static void init(Context context, String appId, String channel) {
        AnalyticsInitializer.appId = appId;
        AnalyticsInitializer.channel = channel;
        AppLog.debug("AnalyticsInitializer", "talking data app " + appId + " channel " + channel);
    }
}
