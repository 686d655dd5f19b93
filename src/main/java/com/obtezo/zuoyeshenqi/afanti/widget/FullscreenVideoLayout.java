/*
 * Adds a translucent title bar over the inherited video surface and a click handler that drives
 * playback through the parent's start and pause. setTitle and setDuration each rebuild the bar
 * text from the two stored strings, so they can be called in any order.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The video player screen's view: the video with a title and total duration bar on top; a tap
 * toggles between playing and paused.
 */
public class FullscreenVideoLayout extends FullscreenVideoView {

    private final TextView titleView;

    public FullscreenVideoLayout(Context context) {
        this(context, null);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x80000000);
        // 12dp of padding converted to pixels.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(titleView, params);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentState() == State.STARTED) {
                    pause();
                } else if (getCurrentState() == State.PAUSED || getCurrentState() == State.PREPARED) {
                    start();
                }
            }
        });
    }

    private String title = "";
    private String durationText = "";

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        titleView.setText(this.title + durationText);
    }

    /** The total length in milliseconds, shown after the title as mm:ss. */
    public void setDuration(long durationMs) {
        long seconds = durationMs / 1000;
        // Example: 125000 ms gives "  02:05". Minutes are not wrapped into hours, so 3725000 ms
        // gives "  62:05", and 0 or less shows no time.
        durationText = durationMs > 0 ? String.format(Locale.US, "  %02d:%02d", seconds / 60, seconds % 60) : "";
        titleView.setText(title + durationText);
    }
}
