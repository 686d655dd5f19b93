/*
 * Draws whiteboard text blocks, held in a map keyed by each message's txt_id, so adding the same
 * id again replaces that block. addText and addTexts wrap each message's text into lines that fit
 * the rect's width with the message's font size, and break at newline characters as well. onDraw
 * then draws each block's lines one under another from the rect's origin in the block's color.
 * clearAll empties the blocks and redraws; clearBlocks empties them without a redraw.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ColorUtils;

public class WhiteBoardTextView extends View {

    /**
     * Static, so it is shared by every instance; each constructor sets it again, and it is only
     * the paint's first color before the blocks set their own.
     */
    private static int textColor;
    private Paint paint;
    /**
     * A HashMap gives no fixed drawing order among blocks.
     */
    private Map<String, TextBlock> blocks = new HashMap<>();;

    public WhiteBoardTextView(Context context) {
        this(context, null);
    }

    public WhiteBoardTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initTextColor();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(textColor);
    }

    private void initTextColor(){
        textColor = 0xff96c23b;
    }

    public void clearAll(){
        blocks.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(blocks.size() == 0){
            // With no blocks, only a single space is drawn at the origin.
            canvas.drawText(" ", 0f, 0f, paint);
        }
        else{
            int verticalOffset;
            for(TextBlock block: blocks.values()){
                verticalOffset = 0;
                paint.setColor(ColorUtils.parseColor(block.color));
                paint.setTextSize(block.fontSize);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                for(String line: block.lines){
                    // Each baseline moves down by the font size plus the font's bottom metric:
                    // with size 20 and bottom 5, the lines sit at y+25, y+50 and so on.
                    verticalOffset += block.fontSize + metrics.bottom;
                    canvas.drawText(line, block.rect.x, block.rect.y+verticalOffset, paint);
                }
            }
        }
    }

    public void addText(WhiteBoardSocketData.WBMessageTextDetail wbMessageTextDetail) {
        if(wbMessageTextDetail == null || wbMessageTextDetail.rect == null){
            return;
        }
        layoutText(wbMessageTextDetail);
        invalidate();
    }

    public void addTexts(List<WhiteBoardSocketData.WBMessageTextDetail> wbMessageTextDetails){
        if(wbMessageTextDetails == null || wbMessageTextDetails.size() == 0){
            return;
        }
        // Null entries and entries without a rect are skipped, as in addText.
        for(WhiteBoardSocketData.WBMessageTextDetail wbMessageTextDetail: wbMessageTextDetails){
            if(wbMessageTextDetail == null || wbMessageTextDetail.rect == null){
                continue;
            }
            layoutText(wbMessageTextDetail);
        }
        invalidate();
    }

    /**
     * The paint's size must match the message, because breakText measures with this paint. Each
     * pass of the loop cuts one line from the front of target, and stops once target is empty.
     * "ab\ncd" gives "ab\n" and then "cd" when both fit in the width. Line strings keep their
     * newline characters.
     */
    private void layoutText(WhiteBoardSocketData.WBMessageTextDetail wbMessageTextDetail){
        paint.setColor(ColorUtils.parseColor(wbMessageTextDetail.color));
        paint.setTextSize(wbMessageTextDetail.fontsize);
        CopyOnWriteArrayList<String> lines = new CopyOnWriteArrayList<>();
        String target = wbMessageTextDetail.text;
        int blockLength;
        while (target.length()>0){
            // breakText counts how many leading characters fit within rect.w at the current text
            // size.
            blockLength = paint.breakText(target, true, wbMessageTextDetail.rect.w, null);
            if(blockLength <= 0){
                blockLength = 1; //没有搞明白blockLength为0会出现什么情况，这里规定blockLength不小于1
            }
            if(blockLength >= target.length()) {      //文本未超出屏幕
                String line = target.substring(0);
                int newlineIndex = line.indexOf('\n');
                if (newlineIndex == -1) {                               //文本没有换行符
                    lines.add(line);                           //文本一次上屏
                    target = "";
                }
                else {
                    String newLine = line.substring(0, newlineIndex + 1);  //取到换行符，本次上屏
                    lines.add(newLine);
                    target = target.substring(newlineIndex + 1);
                }
            }
            else{       //文本超出屏幕
                // When a newline comes before the width limit, the line ends just after that
                // newline, and only that much is taken from target.
                String line = target.substring(0, blockLength);
                int newlineIndex = line.indexOf('\n');
                if(newlineIndex != -1){
                    line = line.substring(0, newlineIndex+1);
                    blockLength = newlineIndex+1;
                }
                lines.add(line);
                target = target.substring(blockLength);
            }
        }
        TextBlock textBlock = new TextBlock();
        textBlock.lines = lines;
        textBlock.color = wbMessageTextDetail.color;
        textBlock.fontSize = wbMessageTextDetail.fontsize;
        textBlock.rect = wbMessageTextDetail.rect;
        // The stored block holds the message's rect object itself.
        blocks.put(wbMessageTextDetail.txt_id, textBlock);
    }

    /**
     * Unlike clearAll, this does not invalidate, so the old text stays on screen until the next
     * redraw.
     */
    public void clearBlocks() {
        if(blocks != null){
            blocks.clear();
        }
    }

    /**
     * A laid-out message: its wrapped lines plus the color, size and rect that onDraw draws them
     * with.
     */
    class TextBlock{
        public CopyOnWriteArrayList<String> lines;
        public String color;
        public float fontSize;
        public WhiteBoardSocketData.WBMessageRect rect;
    }
}
