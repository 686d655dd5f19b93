/*
 * Builds rows of GrayBonusAdapter for a cash coupon and a discount coupon and reads the texts it
 * sets. The amount is split into an integer part and a decimal part, the validity label gets a
 * prefix, and the end view shows only on the last row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Expired red packets: amounts are split into whole and tenths, and only the last row shows the end view. */
@RunWith(RobolectricTestRunner.class)
public class GrayBonusAdapterTest {

    /**
     * Reads the text of the TextView with the given id in an inflated row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cashAndDiscountAmountsAndLastRowView() {
        // By the assertions below, amount "1250" of type 1 shows as 12 and .5, while "85" of type
        // 2 shows as 8 and .5 with 折.
        Bonus cash = new Bonus("1", 1, 0, "1250", "3", "2017-03-08", "现金券", "满10元可用", null);
        Bonus discount = new Bonus("2", 2, 0, "85", "3", "2017-03-08", "折扣券", null, null);
        GrayBonusAdapter adapter = new GrayBonusAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(cash, discount));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View first = adapter.getView(0, null, parent);
        assertEquals("12", text(first, R.id.red_packet_ticket_amount_integer));
        assertEquals(".5", text(first, R.id.red_packet_ticket_amount_decimal));
        // The expiry date is shown after the prefix 有效期至.
        assertEquals("有效期至: 2017-03-08", text(first, R.id.red_packet_ticket_deadline));
        // The end view is hidden on a row that is not last and visible on the last of the two.
        assertEquals(View.GONE, first.findViewById(R.id.red_packet_hide_view).getVisibility());

        View last = adapter.getView(1, null, parent);
        assertEquals("8", text(last, R.id.red_packet_ticket_amount_integer));
        assertEquals(".5折", text(last, R.id.red_packet_ticket_amount_decimal));
        assertEquals(View.VISIBLE, last.findViewById(R.id.red_packet_hide_view).getVisibility());
    }
}
