// Stand-in for the AppAdhoc A/B-testing tracker (vendor SDK, not served). Tracks nothing.
package com.adhoc.adhocsdk;

import com.adhoc.config.AdhocConfig;

public class AdhocTracker {
    public static void init(AdhocConfig config) {
    }
}
