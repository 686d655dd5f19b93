/*
 * Processes keyboard messages on the thread whose Looper created the handler: what 0 appends one
 * typed character, what 1 sets the input from a whole string, and what 2 finishes input and
 * replays a touch. Cases 0 and 1 share one path: unless CMBKeyboardFunc.k returns true, the text
 * goes to b, the text from l is optionally RSA-encrypted, and the result is passed on with its
 * plain length and the flag "NO". Case 2 sends the same kind of result with "YES".
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import cmb.pb.ui.PBKeyboardActivity;
import cmb.pb.util.CMBKeyboardFunc;

public class KeyboardMessageHandler extends Handler
{
	
	/**
	 * The keyboard whose state every case reads and updates through CMBKeyboardFunc's static
	 * methods.
	 */
	final CMBKeyboardFunc keyboard;
	public KeyboardMessageHandler(CMBKeyboardFunc cmbkeyboardfunc)
	{
		super();
		keyboard = cmbkeyboardfunc;
	}

	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
		case 0:
			Bundle keyBundle = message.getData();
			int keyCode = keyBundle.getInt("KeyCode");
			// When k returns true, the message only calls a(keyboard, false) and the character is
			// not added.
			if (CMBKeyboardFunc.k(keyboard))
			{
				CMBKeyboardFunc.a(keyboard, false);
			} else
			{
				CMBKeyboardFunc.a(keyboard, "YES");
				// The key code is narrowed to a char and appended to the text from l, so code 51
				// adds the character '3'.
				CMBKeyboardFunc.b(keyboard, (new StringBuilder(String.valueOf(CMBKeyboardFunc.l(keyboard)))).append(Character.toString((char)keyCode)).toString());
				String keyResult;
				if (CMBKeyboardFunc.m(keyboard))
				{
					String keyEncrypted;
					// Encryption depends on m. A non-empty n serves as the stamp for
					// encryptPayload, and an empty or null n falls back to encryptDefault;
					// "".equals is false for null, so the second test is what catches null.
					if ("".equals(CMBKeyboardFunc.n(keyboard)) || CMBKeyboardFunc.n(keyboard) == null)
						keyEncrypted = RsaUtil.encryptDefault(CMBKeyboardFunc.l(keyboard));
					else
						keyEncrypted = RsaUtil.encryptPayload(CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.n(keyboard));
					// The length passed is that of the plain text from l, not of the encrypted
					// string.
					keyResult = CMBKeyboardFunc.a(keyboard, keyEncrypted, CMBKeyboardFunc.l(keyboard).length(), "NO");
				} else
				{
					keyResult = CMBKeyboardFunc.a(keyboard, CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.l(keyboard).length(), "NO");
				}
				CMBKeyboardFunc.a(keyboard, true, CMBKeyboardFunc.o(keyboard), keyResult);
			}
			break;
		case 1:
			Bundle stringBundle = message.getData();
			String keyString = stringBundle.getString("KeyString");
			if (CMBKeyboardFunc.k(keyboard))
			{
				CMBKeyboardFunc.a(keyboard, false);
			} else
			{
				CMBKeyboardFunc.a(keyboard, "YES");
				// Unlike case 0, the bundle string is passed to b whole rather than appended.
				CMBKeyboardFunc.b(keyboard, keyString);
				String stringResult;
				if (CMBKeyboardFunc.m(keyboard))
				{
					String stringEncrypted;
					if ("".equals(CMBKeyboardFunc.n(keyboard)) || CMBKeyboardFunc.n(keyboard) == null)
						stringEncrypted = RsaUtil.encryptDefault(CMBKeyboardFunc.l(keyboard));
					else
						stringEncrypted = RsaUtil.encryptPayload(CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.n(keyboard));
					stringResult = CMBKeyboardFunc.a(keyboard, stringEncrypted, CMBKeyboardFunc.l(keyboard).length(), "NO");
				} else
				{
					stringResult = CMBKeyboardFunc.a(keyboard, CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.l(keyboard).length(), "NO");
				}
				CMBKeyboardFunc.a(keyboard, true, CMBKeyboardFunc.o(keyboard), stringResult);
			}
			break;
		case 2:
			// -1 is LayoutParams.MATCH_PARENT, for both width and height.
			CMBKeyboardFunc.a(keyboard).setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			String finalResult;
			// When p returns "NO", a single space is sent in place of the input, still with the
			// length of the text from l.
			if ("NO".equals(CMBKeyboardFunc.p(keyboard)))
			{
				finalResult = CMBKeyboardFunc.a(keyboard, " ", CMBKeyboardFunc.l(keyboard).length(), "YES");
			} else
			{
				String inputResult;
				if (CMBKeyboardFunc.m(keyboard))
				{
					String finalEncrypted;
					if ("".equals(CMBKeyboardFunc.n(keyboard)) || CMBKeyboardFunc.n(keyboard) == null)
						finalEncrypted = RsaUtil.encryptDefault(CMBKeyboardFunc.l(keyboard));
					else
						finalEncrypted = RsaUtil.encryptPayload(CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.n(keyboard));
					inputResult = CMBKeyboardFunc.a(keyboard, finalEncrypted, CMBKeyboardFunc.l(keyboard).length(), "YES");
				} else
				{
					inputResult = CMBKeyboardFunc.a(keyboard, CMBKeyboardFunc.l(keyboard), CMBKeyboardFunc.l(keyboard).length(), "YES");
				}
				finalResult = inputResult;
			}
			CMBKeyboardFunc.a(keyboard, true, CMBKeyboardFunc.o(keyboard), finalResult);
			// The listener is cleared only after the final result call, so later messages reach no
			// listener through it.
			CMBKeyboardFunc.a(keyboard, ((KeyboardListener) (null)));
			PBKeyboardActivity.a(CMBKeyboardFunc.h(keyboard));
			Bundle touchBundle = message.getData();
			float x = touchBundle.getFloat("rawX");
			// The raw Y coordinate is shifted by PBKeyboardActivity.d() before the replay, while X
			// is used unchanged.
			float y = touchBundle.getFloat("rawY") + PBKeyboardActivity.d();
			// Replay the original touch as a down/up pair on the keyboard view
			MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, x, y, 0);
			CMBKeyboardFunc.g(keyboard).dispatchTouchEvent(downEvent);
			// Both events take the current uptime as their down and event time and share the same
			// point.
			MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, x, y, 0);
			CMBKeyboardFunc.g(keyboard).dispatchTouchEvent(upEvent);
			Log.v(CMBKeyboardFunc.a(), "msg_destroy");
			break;
		}
	}
}
