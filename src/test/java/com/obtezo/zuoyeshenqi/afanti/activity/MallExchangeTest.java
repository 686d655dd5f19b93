/*
 * Checks the coin mall against a stub server. setUp gives the first stub user 10 coins and signs
 * them in. The first test follows the task centre's mall link, builds the mall from the recorded
 * intent, and fetches the page it loads to check the goods listed. The second test fills the
 * exchange form for an item costing 1000 coins, sends it, and waits for the form to become usable
 * again. The user's coins must stay at 10 and the submit button must get back its original text.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.basicclass.MallItem;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** The mall opens from the task centre; it refuses an exchange the user's coins cannot pay for, and the form can be sent again. */
@RunWith(RobolectricTestRunner.class)
public class MallExchangeTest {

    private User user;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        user = server.users().byPhone("13800000001");
        // Coins are set on the server's user object before signing in, and the last assertion
        // reads that same object to see whether anything was spent.
        user.coins = 10;
        TokenManager.saveToken(server.users().signIn(user));
    }

    @Test
    public void mallOpensFromTheTaskCentreAndListsTheGoods() throws Exception {
        UserTaskActivity tasks = Robolectric.buildActivity(UserTaskActivity.class).setup().get();
        UserTaps.tap(tasks.findViewById(R.id.llGoToMall));
        // Robolectric does not start the next activity on a tap. It only records the intent, so
        // the mall is built here from what the task centre tried to start.
        MallActivity mall = Robolectric.buildActivity(MallActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        assertEquals("我的物品", ((TextView) mall.findViewById(R.id.tvRightText)).getText().toString());
        // the page the screen loaded into its WebView
        String url = mall.targetUrl;
        assertTrue(url, url.contains("/get_mall_index/"));
        // The URL points at the stub server, so the page can be fetched directly to check what the
        // WebView would show.
        try (InputStream in = new URL(url).openStream()) {
            // The delimiter \A matches only at the very start of the input, so the Scanner returns
            // the whole page as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("学币商城") && page.contains("学霸笔记本") && page.contains("话费 10 元"));
        }
    }

    @Test
    public void exchangeIsRefusedWhenCoinsAreShort() throws Exception {
        MallItem item = new MallItem();
        item.setGoodsId(2);
        item.setName("话费 10 元");
        // A price of 1000 against the 10 coins from setUp makes the exchange unaffordable.
        item.setPrice(1000);
        item.setType(2);
        Intent intent = new Intent().putExtra(ConvertGoodsActivity.goodsItemKey, item);
        ConvertGoodsActivity activity = Robolectric.buildActivity(ConvertGoodsActivity.class, intent).setup().get();
        // phone credit needs no address: its row is hidden
        assertFalse(activity.findViewById(R.id.etConvertGoodsAddress).isShown());
        ((EditText) activity.findViewById(R.id.etConvertGoodsName)).setText("王小明");
        ((EditText) activity.findViewById(R.id.etConvertGoodsPhone)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.etConvertGoodsQQ)).setText("12345");
        Button submit = (Button) activity.findViewById(R.id.btnConvertGoodsSubmit);
        submit.performClick();

        // The button is expected to stay disabled while the request is in flight. The loop runs
        // the main looper so the server's answer gets delivered, and gives up after 10 seconds so
        // a lost answer fails the asserts instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!submit.isEnabled() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The request must actually reach the server, so the refusal comes from the server's side
        // of the exchange.
        assertTrue(StubServer.get().called("/mall_exchange/"));
        assertTrue(submit.isEnabled());
        // The button text returns to "申请兑换", so the form can be sent again.
        assertEquals("申请兑换", submit.getText().toString());
        assertEquals(10, user.coins);
    }
}
