/*
 * Shows a list of feed images as RecyclerView cells. Each cell is sized from the screen width and
 * shows a title, plus a play badge when the item is playable. Tapping a cell opens the feed detail
 * screen with the tapped feed's id and comment flag. The intent also carries whichever series, tag
 * and category ids were given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedBasicEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCategoryEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedImageInfoEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedInfoTag;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedSeriesEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

public class FeedImagePagerAdapter extends RecyclerView.Adapter  {
    private Context context;
    private List<FeedImageInfoEntity> images;
    private FeedSeriesEntity series;
    private FeedInfoTag tag;
    private FeedCategoryEntity category;

    /**
     * Holds the root, image, title and play-icon views of one cell, looked up once when the cell
     * is created.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView titleView;
        public ImageView playIcon;

        public ImageViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.imageView = (ImageView) view.findViewById(R.id.ivImage);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.playIcon = (ImageView) view.findViewById(R.id.ivPlay);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createImageViewHolder, so this cast to ImageViewHolder holds.
        bindItemView((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; all cells share one layout.
        return createImageViewHolder(parent, viewType);
    }

    public FeedImagePagerAdapter(Context context, List<FeedImageInfoEntity> images, FeedSeriesEntity series, FeedInfoTag tag, FeedCategoryEntity category) {
        this.context = context;
        this.images = images;
        this.series = series;
        this.tag = tag;
        this.category = category;
    }


    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the layout's own parameters are kept and
        // the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_feed_special_view_page, parent, false);
        return new ImageViewHolder(view);
    }

    public void bindItemView(final ImageViewHolder holder, final int position) {
        FeedImageInfoEntity image = images.get(position);
        // A null entry leaves the cell's views as they were, but the click listener is still set
        // below.
        if (image != null) {
            String imageUrl = image.getImageUrl();
            // Layout params are set to the computed size before loading, so the view size and the
            // requested image size match.
            ImageSize size = this.computeImageSize();
            holder.imageView.getLayoutParams().width = size.getWidth();
            holder.imageView.getLayoutParams().height = size.getHeight();
            BitmapUtil.displayImageWithOptions(holder.imageView, R.drawable.feed_space_holder, imageUrl, size, true, false);
            // 如果是视频的话的添加播放图标
            if (image.getIsPlayableSource()) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            //获取title的信息
            holder.titleView.setText(images.get(position).getTitle());
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedItemDetailActivity.class);
                // A null entry or feed still opens the detail screen, only without the feed id and
                // comment flag.
                if (images.get(position) != null) {
                    FeedBasicEntity feed = images.get(position).getFeedBasicEntity();
                    if (feed != null) {
                        intent.putExtra(FeedItemDetailActivity.EXTRA_FEED_ID, feed.getFeedId());
                        intent.putExtra(FeedItemDetailActivity.EXTRA_CAN_COMMENT, feed.isCanComment());
                    }
                }

                // Each context id is added only when the adapter was given that object.
                if (series != null) {
                    intent.putExtra("feed_series_id", series.getSeriesId());
                }

                if (tag != null) {
                    intent.putExtra("feed_tag_id", tag.getTagId());
                }

                if (category != null) {
                    intent.putExtra("feed_category_id", category.getCategoryId());
                }

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.images == null ? 0 : this.images.size();
    }

    private ImageSize computeImageSize() {
        // Both sizes are fractions of the screen width, truncated to int; a screen width of 1080
        // gives 403 by 293.
        float width = (float) (ObtezoUtils.getScreenWidth() * 0.3733);
        float height = (float) (ObtezoUtils.getScreenWidth() * 0.2719);
        return new ImageSize((int) width, (int) height);
    }

}
