/*
 * A text span that indents the first lines of a paragraph, leaves later lines flush and draws
 * nothing in the margin.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class HangingIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private int indent;
    private int lines;

    public HangingIndentSpan(int lines, int indent) {
        this.indent = indent;
        this.lines = lines;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first?this.indent:0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return this.lines;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    }
}
