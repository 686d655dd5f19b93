/*
 * Checks two rules. SessionManager.isSessionExpired compares an HTTP-style date string with a
 * stored expiry, and when no expiry is stored it looks at the saved account in AppPreferences.
 * TokenManager.hasAuthErrorInMap reads a status from JSON in a WWW-Authenticate header.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the session counts as expired, and which auth answers call for a re-login. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Dates in HTTP header format; DAY2 is one day after DAY1 and also serves as the stored
     * expiry.
     */
    private static final String DAY1 = "Mon, 14 Dec 2026 10:00:00 GMT";
    private static final String DAY2 = "Tue, 15 Dec 2026 10:00:00 GMT";

    @Test
    public void sessionExpiresAtTheStoredExpiryOrOnceForAStoredPasswordAccount() {
        SessionManager sessions = SessionManager.getInstance();
        // The Date(String) constructor parses the header-format string, and getTime turns it into
        // epoch milliseconds.
        sessions.saveOriginalExpiry(new java.util.Date(DAY2).getTime());
        assertFalse(sessions.isSessionExpired(DAY1));
        // Reaching the stored expiry exactly already counts as expired.
        assertTrue(sessions.isSessionExpired(DAY2));

        // no expiry stored: only a phone account with its password, not yet re-logged in, expires
        sessions.clearSession();
        assertFalse(sessions.isSessionExpired(DAY1));
        AppPreferences.getInstance().putString("USER_ID", "13800000001").putString("PASSWORD", "p")
                .putString("SOURCE", "third_part_login").applyChanges();
        // SOURCE third_part_login keeps the session unexpired even though a phone number and
        // password are stored.
        assertFalse(sessions.isSessionExpired(DAY1));
        AppPreferences.getInstance().putString("SOURCE", "aishangxue").applyChanges();
        assertTrue(sessions.isSessionExpired(DAY1));
        // Once HAVE_TRIED_LOGIN is set, the same account no longer counts as expired, so this rule
        // fires only until a re-login has been tried.
        AppPreferences.getInstance().putCookieBoolean("HAVE_TRIED_LOGIN", true).applyChanges();
        assertFalse(sessions.isSessionExpired(DAY1));
    }

    @Test
    public void onlyStatusMinusTwoOrMinusOneInTheAuthHeaderIsAnAuthError() {
        // The header value is parsed as JSON. Statuses -2 and -1 count as auth errors and status 1
        // with a token does not. A map without the header, or a null map, also gives false.
        assertTrue(TokenManager.hasAuthErrorInMap(Collections.singletonMap("WWW-Authenticate", "{\"status\":-2}")));
        assertTrue(TokenManager.hasAuthErrorInMap(Collections.singletonMap("WWW-Authenticate", "{\"status\":-1}")));
        assertFalse(TokenManager.hasAuthErrorInMap(Collections.singletonMap("WWW-Authenticate", "{\"status\":1,\"token\":\"t\"}")));
        assertFalse(TokenManager.hasAuthErrorInMap(Collections.singletonMap("Date", DAY1)));
        assertFalse(TokenManager.hasAuthErrorInMap(null));
    }
}
