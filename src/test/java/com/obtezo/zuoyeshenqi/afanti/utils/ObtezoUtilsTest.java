/*
 * Checks the two ways ObtezoUtils sets its base addresses. After initApiHost, every service
 * address equals apiBaseUrl and the feedback address is a path under it. With saveApiConfig in
 * domain mode, each service gets its own prefixed subdomain of the given host, while webBaseUrl
 * keeps the bare host.
 */
package com.obtezo.zuoyeshenqi.afanti.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The api_* settings give every server address the app's requests are built on. */
@RunWith(RobolectricTestRunner.class)
public class ObtezoUtilsTest {

    @Test
    public void formatIpPointsEveryAddressAtTheConfiguredHost() {
        ObtezoUtils.initApiHost();
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.apiBaseUrl);
        assertEquals(ObtezoUtils.apiBaseUrl, ObtezoUtils.apiHost);
        assertEquals(ObtezoUtils.apiBaseUrl, ObtezoUtils.whiteBoardBaseUrl);
        assertEquals(ObtezoUtils.apiBaseUrl, ObtezoUtils.statisticBaseUrl);
        assertEquals(ObtezoUtils.apiBaseUrl, ObtezoUtils.LIVE_API_BASE_URL);
        assertEquals("http://127.0.0.1:18000/image_search/answer_feedback/", ObtezoUtils.imageSearchFeedbackUrl);
    }

    @Test
    public void domainModeBuildsOneSubdomainPerService() {
        // With these arguments, each service address is built as the scheme, "://", a prefix for
        // that service and then the host.
        ObtezoUtils.saveApiConfig("https", "mainhost.example", "", false, true);
        assertEquals("https://uat-api.mainhost.example", ObtezoUtils.API_BASE_URL);
        assertEquals("https://uat-wb.mainhost.example", ObtezoUtils.WHITE_BOARD_API_URL);
        assertEquals("https://uat-live.mainhost.example", ObtezoUtils.liveApiHost);
        assertEquals("https://uat-stat.mainhost.example", ObtezoUtils.aliveBaseUrl);
        assertEquals("https://mainhost.example", ObtezoUtils.webBaseUrl);
    }
}
