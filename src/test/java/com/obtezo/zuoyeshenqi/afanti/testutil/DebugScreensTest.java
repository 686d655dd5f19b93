package com.obtezo.zuoyeshenqi.afanti.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug screens: another server address is saved for the next start; any typed address opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void alterPortSavesTheTypedServerAndRemembersIt() {
        AlterPortActivity screen = Robolectric.buildActivity(AlterPortActivity.class).setup().get();
        // the build's own server (127.0.0.1:18000) is an address typed in, not a named one
        assertEquals(R.id.alter_port_input, ((RadioGroup) screen.findViewById(R.id.alterport_radiogroup)).getCheckedRadioButtonId());
        assertEquals("127.0.0.1:18000", ((EditText) screen.findViewById(R.id.alterport_others)).getText().toString());

        ((EditText) screen.findViewById(R.id.alterport_others)).setText("10.0.2.2");
        ((EditText) screen.findViewById(R.id.alterport_port)).setText("18001");
        ((EditText) screen.findViewById(R.id.alterport_channel)).setText("debug");
        screen.findViewById(R.id.alterport_sure).performClick();

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FIRST_PREFERENCES_2_0_0", Context.MODE_PRIVATE);
        assertEquals("10.0.2.2", prefs.getString("api_host_base", null));
        assertEquals("18001", prefs.getString("api_port", null));
        assertTrue(prefs.getBoolean("api_format_ip", false));
        assertEquals("[\"10.0.2.2:18001\"]", prefs.getString("alter_port_history", null));
        assertEquals("debug", prefs.getString("channel", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inputWebUrlOpensTheBrowserAndIgnoresAnEmptyAddress() {
        InputWebUrlActivity screen = Robolectric.buildActivity(InputWebUrlActivity.class).setup().get();
        screen.gotoActivity(null);
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.edit_input)).setText(" 127.0.0.1:18000/web/help/ ");
        screen.gotoActivity(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18000/web/help/", next.getStringExtra("TARGET_URL"));
        assertTrue(screen.isFinishing());
    }
}
