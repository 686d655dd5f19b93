/*
 * Drives MenuPopup inside a real activity window. The test fills the popup with two labelled
 * MenuItem2 rows, shows it, and then taps the second row of its list twice, once before a listener
 * is set and once after. The first tap must leave the popup open. The second must close it and
 * pass the row position and that row's item to the listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A menu row tap is ignored (popup stays open) until a listener is set; then it closes and reports the row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MenuPopupTest {

    @Test
    public void rowTapReportsRowAndClosesOnlyWithListener() {
        // A fully set-up activity gives the decor view that showAtLocation anchors the popup to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuPopup popup = new MenuPopup(activity);
        ArrayList<MenuPopup.MenuItem2> items = new ArrayList<>();
        for (String label : new String[]{"全部已读", "全部删除"}) {
            MenuPopup.MenuItem2 item = new MenuPopup.MenuItem2();
            item.setLabel(label);
            items.add(item);
        }
        popup.setItems(items);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listview);

        // Position 1 and id 1 address the second row, labelled 全部删除, and no row view is passed.
        list.performItemClick(null, 1, 1);
        assertTrue(popup.isShowing());

        // A two-slot array lets the anonymous listener hand the position and label back to the
        // test method.
        final Object[] got = new Object[2];
        popup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, MenuPopup.MenuItem2 item) {
                got[0] = position;
                got[1] = item.getLabel();
            }
        });
        list.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals(1, got[0]);
        assertEquals("全部删除", got[1]);
    }
}
