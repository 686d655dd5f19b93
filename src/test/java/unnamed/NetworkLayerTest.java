/*
 * Exercises the app's HTTP layer against real local servers. A throwaway JDK HttpServer echo
 * endpoint records what a FormRequest sends, and the shared StubServer answers login calls.
 * Listeners are reached through the main looper, so each test polls while idling that looper until
 * an answer or a preference change appears. TokenManager, CookieManager2 and AppPreferences hold
 * the state the tests set before a call and read after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.Users;

/** The HTTP stack: what every request carries, and how the login answer's token and cookie are kept. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    /** Runs the main looper until the reference is set or 10 s pass. */
    private static void await(AtomicReference<?> ref) throws InterruptedException {
        // Robolectric's main looper runs posted callbacks only when idle() is called, so the loop
        // alternates idle() with a 20 ms sleep. On the 10 s timeout it simply returns, and the
        // caller's asserts then fail on the null value.
        long deadline = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void formRequestCarriesCommonParamsCookieAndToken() throws Exception {
        final AtomicReference<String> body = new AtomicReference<>();
        final AtomicReference<String> cookie = new AtomicReference<>();
        final AtomicReference<String> auth = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, which is read back later through
        // getAddress().getPort(). A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // The whole request body is drained before the handler answers, because the form body
            // is only available as a stream.
            for (int n; (n = in.read(b)) != -1; ) bytes.write(b, 0, n);
            cookie.set(ex.getRequestHeaders().getFirst("Cookie"));
            auth.set(ex.getRequestHeaders().getFirst("Authorization"));
            // The body is URL-decoded so the asserts can look for plain text such as question=1+1.
            body.set(URLDecoder.decode(bytes.toString("UTF-8"), "UTF-8"));
            // The reply copies the app's answer format, a JSON array whose first object holds
            // status and msg. The success listener receives it as the raw string.
            byte[] reply = "[{\"status\":0,\"msg\":\"\"}]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        });
        server.start();
        try {
            // MainActivity.onStart gives the device its install id; on a fresh install nothing before it does
            UserInfo.getInstance().checkInstallId(org.robolectric.RuntimeEnvironment.getApplication());
            // The token and cookie are stored before the request is built. The echo handler then
            // sees the token as the Authorization header, and the cookie at the start of the
            // Cookie header, followed by an AFT_UA entry.
            TokenManager.saveToken("tok-42");
            CookieManager2.saveCookie(new CustomCookie("sessionid", "abc"));
            final AtomicReference<String> answer = new AtomicReference<>();
            // addCommonParams adds platform, version and install_id, as the asserts below check.
            // The error listener writes to the same reference, so a failure also ends the wait and
            // shows up in the first assertEquals.
            FormRequest request = new FormRequest.Builder()
                    .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/echo/")
                    .addCommonParams()
                    .putParam("question", "1+1")
                    .setListener(answer::set)
                    .setErrorListener(error -> answer.set("error " + error))
                    .build();
            NetworkManager.getInstance().addRequest(request);
            await(answer);

            assertEquals("[{\"status\":0,\"msg\":\"\"}]", answer.get());
            String sent = body.get();
            // Each assert passes the sent body as its message, so a failure prints what actually
            // went out.
            assertTrue(sent, sent.contains("platform=a"));
            assertTrue(sent, sent.contains("version=" + ObtezoUtils.getAppVersion()));
            assertTrue(sent, sent.contains("install_id=" + UserInfo.getInstance().getInstallId()));
            assertTrue(sent, sent.contains("question=1+1"));
            assertTrue(cookie.get(), cookie.get().startsWith("sessionid=abc;AFT_UA="));
            assertEquals("tok-42", auth.get());
        } finally {
            // stop(0) closes the server at once, and the finally block runs it even when an assert
            // has failed.
            server.stop(0);
        }
    }

    @Test
    public void loginKeepsTheTokenAndSessionCookieOfTheAnswer() throws Exception {
        StubServer.start();
        final AtomicReference<String> answer = new AtomicReference<>();
        LoginApi.getInstance().login("13800000001", Users.md5("secret1"), answer::set,
                error -> answer.set("error " + error));
        await(answer);

        // A first status of 0 means the stub accepted the phone number and MD5 password. The token
        // it issued must then be both the stored token and the value of the sessionid cookie, and
        // the stub maps it to user 100001.
        assertEquals(0, ResponseDecoder.getFirstStatus(answer.get()));
        String token = TokenManager.getToken();
        assertNotNull(token);
        assertEquals(100001L, StubServer.get().users().byToken(token).id);
        boolean session = false;
        for (Cookie c : CookieManager2.getCookies()) {
            session |= "sessionid".equals(c.getName()) && token.equals(c.getValue());
        }
        assertTrue(session);
    }

    @Test
    public void reloginWithAWrongPasswordForgetsTheStoredAccount() throws Exception {
        StubServer.start();
        // A stale token plus a stored phone account with a wrong password hash make reLogin fail.
        TokenManager.saveToken("stale");
        AppPreferences.getInstance().putString("USER_ID", "13800000001")
                .putString("PASSWORD", Users.md5("wrong")).applyChanges();

        // reLogin does not hand back an answer, so the loop below waits for USER_ID to leave the
        // preferences instead of polling a reference.
        TokenManager.reLogin();
        long deadline = System.currentTimeMillis() + 10000;
        while (AppPreferences.getInstance().hasKey("USER_ID") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // After the failed re-login the account, the password and the token are all gone, and
        // LOGIN_STATUS holds the account-login-failed index.
        assertEquals("", AppPreferences.getInstance().getString("USER_ID", ""));
        assertEquals("", AppPreferences.getInstance().getString("PASSWORD", ""));
        assertEquals(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_FAILED_S.getIndex(),
                AppPreferences.getInstance().getInt("LOGIN_STATUS", -1));
        assertNull(TokenManager.getToken());
    }
}
