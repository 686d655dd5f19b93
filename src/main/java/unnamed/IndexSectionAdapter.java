/*
 * setItems swaps the list and notifies; because getItemPosition answers POSITION_NONE, the pager
 * then destroys and rebuilds every page. instantiateItem inflates a page, adds it to the container
 * itself and returns the page as its key, which isViewFromObject matches by identity and
 * destroyItem removes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.index.pojo.ItemPojo;

import java.util.List;

/**
 * Pages of the home page's section: one page per item with its image, title and introduction;
 * a tap opens the item's target page in the in-app browser.
 */
public class IndexSectionAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Null is allowed and gives no pages.
     */
    private List<ItemPojo> items;

    public IndexSectionAdapter(Context context, List<ItemPojo> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<ItemPojo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after setItems.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ItemPojo item = items.get(position);
        // Not attached on inflation, because the page is added to the container explicitly below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_index_section, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.index_section_image);
        TextView title = (TextView) page.findViewById(R.id.index_section_title);
        TextView introduction = (TextView) page.findViewById(R.id.index_section_introduction);
        title.setText(item.title);
        introduction.setText(item.introduction);
        // Without an image url the image view keeps what its layout gives it.
        if (item.image_url != null) {
            ImageLoader.getInstance().displayImage(item.image_url, image);
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item without a target url ignores taps.
                if (item.target_url != null) {
                    Intent intent = new Intent(context, BrowserNewActivity.class);
                    // The browser activity receives the url under the TARGET_URL key.
                    intent.putExtra("TARGET_URL", item.target_url);
                    context.startActivity(intent);
                }
            }
        });
        container.addView(page);
        // The page itself is the key the pager later hands to isViewFromObject and destroyItem.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
