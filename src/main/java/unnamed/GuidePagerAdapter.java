/*
 * Pages through an array of drawable ids, with one cover image per page. Views that the pager
 * destroys go into a queue, and instantiateItem takes views from that queue before inflating new
 * ones. Each reused view gets the image for its new position.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import java.util.LinkedList;
import java.util.Queue;

public class GuidePagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private int[] coverResIds;

    private Queue<View> recycledViews = new LinkedList<>();

    public GuidePagerAdapter(Context context, int[] coverResIds) {
        this.context = context;
        this.coverResIds = coverResIds;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null array gives zero pages.
        return coverResIds == null ? 0 : coverResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll returns null when the queue is empty, which leads to a fresh inflate.
        View view = recycledViews.poll();
        if (view == null) {
            view = inflater.inflate(R.layout.layout_guide_cover, null);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.cover_view);

        // The image is set on every use, replacing whatever a recycled page showed before.
        imageView.setBackgroundResource(coverResIds[position]);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        recycledViews.add(view);
        container.removeView(view);
    }
}
