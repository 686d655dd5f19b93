/*
 * Drives WheelScrollTask by hand on a non-cyclic ten-item WheelView. The helper calls run() 500
 * times in place of scheduled ticks, then idles the main looper so anything the task posted is
 * handled. One test scrolls two item heights down from item 2, the other two item heights up from
 * item 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wheel's smooth scroll ends on the item it was aimed at, and a non-looping wheel stops at its first item. */
@RunWith(RobolectricTestRunner.class)
public class WheelScrollTaskTest {

    private static WheelView wheel(int current) {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setCyclic(false);
        wheel.setAdapter(new WheelAdapter<String>() {
            public int getItemsCount() { return 10; }
            public String getItem(int index) { return "item" + index; }
            public int indexOf(String o) { return -1; }
        });
        wheel.setCurrentItem(current);
        return wheel;
    }

    private static void runToEnd(WheelScrollTask task) {
        for (int i = 0; i < 500; i++) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollOfTwoRowsSelectsTheItemTwoBelow() {
        WheelView wheel = wheel(2);
        // The offset is two item heights in pixels, cast to int; starting from item 2, the scroll
        // lands on item 4.
        runToEnd(new WheelScrollTask(wheel, (int) (wheel.getItemHeight() * 2)));
        assertEquals(4, wheel.getCurrentItem());
    }

    @Test
    public void nonLoopingWheelDoesNotScrollAboveFirstItem() {
        WheelView wheel = wheel(0);
        // A negative offset scrolls upward. With cycling off, the wheel stays at scroll 0 on item
        // 0.
        runToEnd(new WheelScrollTask(wheel, (int) (-wheel.getItemHeight() * 2)));
        assertEquals(0f, wheel.getTotalScrollY(), 0f);
        assertEquals(0, wheel.getCurrentItem());
    }
}
