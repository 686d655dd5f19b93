/*
 * Pages through four fixed photo-tip images in a ViewPager, with each page taking 83% of the
 * pager's width so the next page shows at the edge. Pages removed by destroyItem go into a queue,
 * and instantiateItem reuses them before inflating new ones. Only the last page responds to taps.
 * It logs a page view built from questionId and calls onTakeOneMorePhoto on the host, which must
 * be a QuestionDetailActivity.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;

import java.util.LinkedList;
import java.util.Queue;

public class PhotoGuideAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private int[] tipImages = {R.drawable.photo_tip_clearly, R.drawable.photo_tip_print,
            R.drawable.photo_tip_unique, R.drawable.photo_tip_again};
    private Queue<View> recycledViews = new LinkedList<>();
    private int currentPosition;
    private long questionId;



    public PhotoGuideAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setQuestionId(long id) {
        this.questionId = id;
    }


    @Override
    public int getCount() {
        // Must match the length of tipImages, which instantiateItem indexes by position.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll returns null when the queue is empty, so a new view is inflated only in that case.
        View view = recycledViews.poll();
        if (view == null) {
            view = inflater.inflate(R.layout.item_photo_tip, null);
        }
        ((ImageView) view.findViewById(R.id.ivTipView)).setImageResource(tipImages[position]);
        container.addView(view);
        if (position == 3) {
            // The analytics page name joins questionId, the current time in milliseconds and a
            // fixed suffix with underscores. questionId is 0 unless setQuestionId was called.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.startPageByName(questionId+"_"+System.currentTimeMillis()+"_photo_guide_one_more",null);
                    ((QuestionDetailActivity)context).onTakeOneMorePhoto(view);
                }
            });
            view.setClickable(true);
        } else {
            // A view recycled from the last page still holds its click listener, so clearing
            // clickable stops other pages from firing it.
            view.setClickable(false);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The view is queued before it is removed, so the next instantiateItem can take it back.
        recycledViews.add(view);
        container.removeView(view);
    }

    @Override
    public float getPageWidth(int position) {
        return 0.83f;
    }
}
