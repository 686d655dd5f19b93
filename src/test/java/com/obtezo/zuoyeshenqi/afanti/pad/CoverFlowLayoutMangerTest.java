/*
 * Checks how CoverFlowLayoutManger places and scrolls children in a 1000×300 RecyclerView holding
 * ten 200×100 items. row() attaches the manager and a plain adapter, then measures and lays out
 * with exact sizes, so children are placed without a window. The test reads child positions and
 * scales, then the centre and selected positions after scrollBy and scrollToPosition, including
 * jumps and scrolls past either end.
 */
package com.obtezo.zuoyeshenqi.afanti.pad;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obtezo.zuoyeshenqi.afanti.pad.widget.coverview.CoverFlowLayoutManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cover-flow row: the first item centred, jumps to a position, out-of-range jumps and over-scrolls refused. */
@RunWith(RobolectricTestRunner.class)
public class CoverFlowLayoutMangerTest {

    /**
     * Each call builds a new RecyclerView around the given manager, already laid out and ready to
     * query.
     */
    private static RecyclerView row(CoverFlowLayoutManger manager) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setLayoutManager(manager);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(200, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Ten items, so valid positions are 0 to 9.
                return 10;
            }
        });
        // EXACTLY specs fix the view at 1000×300 whatever the items ask for. Without this measure
        // and layout, no children would be placed.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 300);
        return view;
    }

    @Test
    public void centresFirstItemAndJumpsWithinRange() {
        // Built with the builder's defaults.
        CoverFlowLayoutManger manager = new CoverFlowLayoutManger.CoverFlowBuilder().build();
        RecyclerView view = row(manager);
        // width 1000, item 200: the first item sits at 400..600, spacing 100 (ratio 0.5)
        assertEquals(400, manager.findViewByPosition(0).getLeft());
        // Centred vertically: (300 - 100) / 2 = 100.
        assertEquals(100, manager.findViewByPosition(0).getTop());
        assertEquals(1f, manager.findViewByPosition(0).getScaleX(), 0.001f);
        // The centred item is at full scale; item 2, two positions away, is drawn at 0.75.
        assertEquals(0.75f, manager.findViewByPosition(2).getScaleX(), 0.001f);

        // Scrolling 500 px left from the first item can't go past the start, so position 0 stays
        // centred.
        view.scrollBy(-500, 0);
        assertEquals(0, manager.getCenterPosition());

        manager.scrollToPosition(3);
        assertEquals(3, manager.getSelectedPosition());
        // After the jump, item 3 takes the centred slot at left 400.
        assertEquals(400, manager.findViewByPosition(3).getLeft());

        manager.scrollToPosition(10);
        // Position 10 is outside 0..9, so the jump is ignored and the selection stays at 3.
        assertEquals(3, manager.getSelectedPosition());

        view.scrollBy(5000, 0);
        // A 5000 px scroll right stops at the last item, 9, instead of running past it.
        assertEquals(9, manager.getCenterPosition());
    }
}
