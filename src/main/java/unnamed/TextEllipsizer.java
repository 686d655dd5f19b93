/*
 * Prepares a TextView for ellipsized text on API level 8 and later. It measures the parent against
 * the display size, estimates characters per line, applies a HangingIndentSpan over the whole
 * string and clears the view's RIGHT_OF rule. The version check runs once in the static block, and
 * on older platforms ellipsizeText does nothing.
 */
package unnamed;

import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Ellipsize text that won't fit
 * Uses a hanging indent to make the ellipsis look right
 * SDK >= 8 required
 *
 */
public class TextEllipsizer {
	private static boolean supportsSpans = false;

	static {
		// Build.VERSION.SDK is a string, so Integer.valueOf parses it; a non-numeric value would
		// throw NumberFormatException when the class loads.
		if (Integer.valueOf(Build.VERSION.SDK) >= 8) {
			supportsSpans = true;
		}
	}
		/*
		 * Ellipsize text based on the height of the first view
		 */
	public static void ellipsizeText ( String stringToEllipsize,
			View textParent, TextView textView, Display display )
	{
		if ( supportsSpans == true ) {
			
			// measure parent with the same constraints as the sub-view we're concerned with 
			//
			textParent.measure ( display.getWidth(), display.getHeight() );
			int parentHeight = textParent.getMeasuredHeight();
			int parentWidth = textParent.getMeasuredWidth();
			
			// figure out about how many characters can fit in this textview
			//
			float textSize = textView.getPaint().getTextSize();
			// Divides the measured parent height by the text size and rounds the result; for
			// example, a height of 300 and a text size of 20 give 15.
			int numberOfCharsPerFullLine = Math.round ( parentHeight / ( textSize ) );
			
			SpannableString ss = new SpannableString ( stringToEllipsize );
			
			// set a hanging indent for the right side of the next to last line,
			// based on the estimated number of characters that will fit
			//
			ss.setSpan ( new HangingIndentSpan ( numberOfCharsPerFullLine, parentWidth ), 0,  ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			
			// use our special spannable string
			textView.setText ( ss );
			
			// clear the RIGHT_OF rule of the text view
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			// Setting the RIGHT_OF slot to 0 removes that rule. The cast requires the TextView to
			// sit in a RelativeLayout, or it throws ClassCastException.
			rl.getRules()[RelativeLayout.RIGHT_OF] = 0;
		}
	}

}
