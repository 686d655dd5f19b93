/*
 * Builds a three-column GridViewWithHeaderAndFooter with one header view and a
 * PracticeAnswerAdapter over four practice items, the second of which has an answer. The grid
 * places a full row of header cells ahead of the questions, so its adapter counts 7. A tap on a
 * header cell never reaches the listener, grid position 4 is reported as question index 1, and
 * that cell is labelled 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.widget.GridViewWithHeaderAndFooter;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The answer sheet: a header row above one cell per question; a tap reports the question index. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PracticeAnswerSheetTest {

    @Test
    public void tapReportsQuestionIndexAndHeaderCellsAreIgnored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PracticeItemPojo> items = new ArrayList<PracticeItemPojo>();
        for (int i = 0; i < 4; i++) {
            PracticeItemPojo item = new PracticeItemPojo();
            // Only item 1 gets a submitted answer and the rest stay null, so the adapter sees both
            // answered and unanswered questions.
            item.submit_answer = i == 1 ? "A" : null;
            items.add(item);
        }
        GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(activity);
        grid.setNumColumns(3);
        grid.addHeaderView(new TextView(activity));
        grid.setAdapter(new PracticeAnswerAdapter(activity, items));
        final Integer[] clicked = {null};
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked[0] = position;
            }
        });

        // One header row of 3 cells, then the 4 questions.
        assertEquals(7, grid.getAdapter().getCount());
        // Position 1 lies in the header row (positions 0 to 2), so the listener must not run.
        grid.performItemClick(null, 1, 0);
        assertNull(clicked[0]);
        // Position 4 minus the 3 header cells gives question index 1, which is what the listener
        // receives.
        grid.performItemClick(null, 4, 0);
        assertEquals(Integer.valueOf(1), clicked[0]);

        // getView on the grid's adapter takes grid positions, so 4 is question index 1, shown with
        // its 1-based number 2.
        View second = grid.getAdapter().getView(4, null, grid);
        assertEquals("2", ((TextView) second.findViewById(R.id.item_result_txt)).getText().toString());
    }
}
