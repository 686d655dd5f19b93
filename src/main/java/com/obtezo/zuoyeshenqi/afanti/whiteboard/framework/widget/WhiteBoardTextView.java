/*
 * Lays out and draws received text blocks. layoutText wraps each detail's text to its rectangle
 * width and stores the lines in a map keyed by txt_id. onDraw then draws every block line by line
 * from the rectangle's top-left. A later detail with the same txt_id replaces the earlier block.
 * The shared paint's color and text size are set again for each block, both in layout and in
 * drawing.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ColorUtils;

public class WhiteBoardTextView extends View {
    /**
     * Static, so every constructor writes the same default; it only seeds the paint until a block
     * sets its own color.
     */
    private static int textColor;
    private Map<String, TextBlock> blocks = new HashMap<>();
    private Paint paint;

    public WhiteBoardTextView(Context context) {
        this(context, null);
    }

    public WhiteBoardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultColor();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
    }

    private void setDefaultColor() {
        textColor =  0xff96c23b;
    }

    public void clear(){
        blocks.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blocks.size() == 0) {
            canvas.drawText(" ", 0, 0, paint);
        } else {
            // HashMap order is unspecified, so overlapping blocks can draw in any order.
            for (final TextBlock block : blocks.values()) {

                paint.setColor(ColorUtils.parseColor(block.color));
                paint.setTextSize(block.fontSize);

                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                int yShift = 0;

                for (final String line : block.lines) {
                    // Each line moves down by fontSize plus the font's bottom metric; with size 20
                    // and a bottom of 5, the baselines fall at y+25, y+50 and so on.
                    yShift += block.fontSize + fontMetrics.bottom;
                    canvas.drawText(line, block.rect.x, block.rect.y + yShift, paint);
                }
            }
        }
    }

    public void addText(WBProtocolData.WBMessageTextDetail textDetail) {
        if (textDetail == null || textDetail.rect == null)
            return;

        layoutText(textDetail);

        invalidate();
    }

    public void addTexts(List<WBProtocolData.WBMessageTextDetail> textDetails) {
        if (textDetails == null || textDetails.size() == 0)
            return;

        for (WBProtocolData.WBMessageTextDetail textDetail : textDetails) {
            // As in addText, null entries or null rects are skipped here.
            if (textDetail == null || textDetail.rect == null)
                continue;
            layoutText(textDetail);
        }

        invalidate();
    }

    private void layoutText(WBProtocolData.WBMessageTextDetail textDetail) {
        paint.setColor(ColorUtils.parseColor(textDetail.color));
        paint.setTextSize(textDetail.fontsize);

        CopyOnWriteArrayList<String> content = new CopyOnWriteArrayList<>();
        String text = textDetail.text;
        while (text.length() > 0) {
            // breakText counts how many leading characters fit within rect.w at the current size.
            // Forcing at least one keeps the loop moving when not even one character fits.
            int count = paint.breakText(text, true, textDetail.rect.w, null);
            if (count <= 0) {
                count = 1;
            }
            if (count >= text.length()) {
                String left = text.substring(0);
                // When the whole rest fits, it is cut after its first newline if there is one, and
                // the newline stays at the end of the line; otherwise the rest becomes the last
                // line.
                int index = left.indexOf('\n');
                if (index == -1) {
                    content.add(left);
                    text = "";
                } else {
                    left = left.substring(0, index + 1);
                    content.add(left);
                    count = index + 1;
                    text = text.substring(count);
                }
            } else {
                String line = text.substring(0, count);
                // A newline inside the measured span ends the line right after it. Example: if
                // four characters fit, "ab\ncdef" gives "ab\n" and then "cdef" once it fits.
                int index = line.indexOf('\n');
                if (index != -1) {
                    line = line.substring(0, index + 1);
                    count = index + 1;
                }
                content.add(line);
                text = text.substring(count);
            }
        }

        TextBlock textBlock = new TextBlock();
        textBlock.lines = content;
        textBlock.color = textDetail.color;
        textBlock.fontSize = textDetail.fontsize;
        textBlock.rect = textDetail.rect;

        // put replaces any block already stored under this id.
        blocks.put(textDetail.txt_id, textBlock);
    }

    /**
     * Unlike clear, this does not invalidate, so removed text stays on screen until the next
     * redraw.
     */
    public void clearBlocks(){
        blocks.clear();
    }

    class TextBlock {
        public WBProtocolData.WBMessageRect rect;
        public CopyOnWriteArrayList<String> lines;
        public String color;
        public float fontSize;
    }
}
