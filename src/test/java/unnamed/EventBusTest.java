/*
 * Plain JUnit test of the single bus reached through EventBus.getInstance, EventBus.getDefault and
 * EventDispatcher.getDefault. Screen is registered twice, and events are posted through different
 * entry points. Delivery goes by parameter type, either to a method named onEvent or to one marked
 * @Subscribe.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The one bus behind EventBus/EventDispatcher delivers to onEvent and @Subscribe methods. */
public class EventBusTest {

    /**
     * Records each delivered event in order, so the test can check both the count and the
     * sequence.
     */
    static class Screen {
        final List<Object> received = new ArrayList<>();

        public void onEvent(RefreshEvent event) {
            received.add(event);
        }

        @Subscribe
        public void handlePay(PayEvent event) {
            received.add(event);
        }
    }

    @Test
    public void deliversByParameterTypeUntilUnregistered() {
        Screen screen = new Screen();
        EventBus.getInstance().register(screen);
        // Registering twice still gives one delivery per post, as the size of 2 after two matching
        // posts shows.
        EventBus.getInstance().register(screen);

        RefreshEvent refresh = new RefreshEvent();
        EventDispatcher.getDefault().post(refresh);
        EventBus.getDefault().post(new PayEvent());
        // No method takes a String, so this post reaches nobody.
        EventBus.getDefault().post("not handled");
        assertEquals(2, screen.received.size());
        assertEquals(refresh, screen.received.get(0));

        // A single unregister removes the screen, even though it was registered twice.
        EventBus.getDefault().unregister(screen);
        EventBus.getDefault().post(new RefreshEvent());
        assertEquals(2, screen.received.size());
    }
}
