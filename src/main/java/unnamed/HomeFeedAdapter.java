/*
 * Adapts a home feed for a list view: a FeedInflater supplies the row view types, the feed
 * entities and the category list, and getView picks a row builder from each row's type. Each feed
 * builder first calls loadEntity, which fills the shared current* fields from one feed, then
 * reuses or inflates a layout through a view holder and binds text, images and play icons from
 * those fields. Row clicks open the detail screen through openDetail, or the category screen for
 * the special row, both by Intent. Requesting and failure rows show a spinning icon, and tapping
 * the failure text restarts the spinner and asks the inflater to load a page again.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedBasicEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCategoryEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedImageInfoEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedInfoEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedInfoTag;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedSeriesEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCategoryActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

public class HomeFeedAdapter extends BaseAdapter {
    private final static String TAG = "HomeFragmentAdapter";
    private Context context;
    private FeedInflater inflater;
    /**
     * Cached reference to the inflater's view type list, one entry per list row, including
     * requesting, failure and category rows as well as feeds. getCount and getView read only this
     * reference, so if the inflater hands back a new list, call refreshViewTypes before
     * notifyDataSetChanged.
     */
    private List<FeedInflater.InflaterViewType> viewTypes;
    private DisplayImageOptions imageOptions;
    /**
     * Forwarded as the EXTRA_SHOULD_FINISH extra when openDetail launches the detail screen.
     */
    private int sourcePage;
    /**
     * Becomes true the first time a category row is built and is never reset in this class.
     * getView writes it to the log.
     */
    private volatile boolean categoryViewShown = false;

    /**
     * Scratch state for the row being bound. loadEntity overwrites these fields on every feed
     * bind, and openDetail overwrites some of them as well, so they are valid only within a single
     * builder call.
     */
    private FeedInfoEntity currentFeed;
    private List<FeedImageInfoEntity> currentImages;
    private FeedImageInfoEntity currentImage;
    private FeedBasicEntity currentBasic;
    private FeedCategoryEntity currentCategory;

    /**
     * Icon of the most recently built requesting row.
     */
    private ImageView requestingIcon;

    /**
     * failureText and loadingIcon hold the views of the most recently built failure row. Its click
     * listener reads these fields, not locals, so a click acts on whichever failure row was
     * inflated last.
     */
    private TextView failureText;
    private ImageView loadingIcon;

    public HomeFeedAdapter(Context context, FeedInflater inflater) {
        this.context = context;
        this.inflater = inflater;
        // Loads the view types before the adapter is used. If the inflater is null, viewTypes
        // stays null and getCount cannot run.
        refreshViewTypes();
        initImageOptions();
    }

    /**
     * Re-reads the type list from the inflater. With a null inflater, the previous list is kept.
     */
    public void refreshViewTypes() {
        if (inflater != null) {
            viewTypes = inflater.getViewTypes();
        }
    }

    private void initImageOptions() {
        // Built once per adapter. One placeholder drawable serves the loading, empty and failed
        // states.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.question_thumb_background) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.question_thumb_background)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.question_thumb_background) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .build();
    }

    public void setSourcePage(int sourcePage) {
        this.sourcePage = sourcePage;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Counts rows, not feeds, so status rows and the category row are included.
        return viewTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    /**
     * Resets all five current* fields first, so nothing from the previously bound row survives. If
     * the inflater has no feed list, every field stays null and builders skip the matching
     * bindings. currentImage is only the first image, and only when the list is non-empty.
     */
    private void loadEntity(int position) {
        currentFeed = null;
        currentImages = null;
        currentImage = null;
        currentBasic = null;
        currentCategory = null;
        if (inflater.getFeedInfos() == null) {
            return;
        }
        // position must be a valid index into the feed list, since List.get throws otherwise.
        // Callers pass the index after the category shift from getView.
        currentFeed = inflater.getFeedInfos().get(position);
        if (currentFeed != null) {
            currentImages = currentFeed.getImageInfoList();
            currentBasic = currentFeed.getFeedBasicEntity();
            currentCategory = currentFeed.getFeedCategoryEntity();
            if (currentImages != null && !currentImages.isEmpty()) {
                currentImage = currentImages.get(0);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is read with the raw row position, before any shift, because viewTypes is
        // indexed by list row while the feed list is indexed by feed.
        FeedInflater.InflaterViewType type = viewTypes.get(position);
        AppLog.d(TAG, "view Type " + type + "has category view " + categoryViewShown + " position " + position);
        // the category list row occupies one slot after position 3, so feed positions shift by one
        if (position > 3) {
            // For example, with three categories, row 6 reads feed index 5 while rows 0 to 3 keep
            // their index. A null or empty category list leaves every position unchanged.
            if (inflater.getCategories() == null) {
                //do nothing
            } else if (inflater.getCategories().size() > 0) {
                position--;
            }
        }
        View view;
        // Only the feed templates receive the position. The requesting, failure and category rows
        // are built from adapter state alone.
        switch (type) {
            case Requesting:
                view = createRequestingView(convertView);
                break;
            case RequestFailure:
                view = createFailureView(convertView);
                break;
            case LeftRightTemplate:
                view = createLeftRightView(convertView, position);
                break;
            case UpDownSingleTemplate:
                view = createSingleImageView(convertView, position);
                break;
            case UpDownTripleTemplate:
                view = createTripleImageView(convertView, position);
                break;
            case SpecialTemplate:
                view = createSpecialView(convertView, position);
                break;
            case CategoryListTemplate:
                categoryViewShown = true;
                view = createCategoryView(convertView);
                break;
            default:
                view = createDefaultView(convertView);
                break;
        }
        return view;
    }

    private View createDefaultView(View convertView) {
        // Always inflated fresh with no parent, so convertView is not reused for unknown types.
        return LayoutInflater.from(context).inflate(R.layout.item_feed_default_layout, null);
    }

    private View createRequestingView(View convertView) {
        // A new layout is inflated on each call, and the spinner is started on it right away.
        View view = LayoutInflater.from(context).inflate(R.layout.item_home_requesting, null);
        requestingIcon = (ImageView) view.findViewById(R.id.iv_requesting);
        requestingIcon.startAnimation(createLoadingAnimation());
        return view;
    }

    private View createFailureView(View view) {
        // The row starts in its failure state: text visible, spinner hidden and its animation
        // cleared.
        view = LayoutInflater.from(context).inflate(R.layout.item_home_request_status, null);
        failureText = (TextView) view.findViewById(R.id.iv_request_failure);
        loadingIcon = (ImageView) view.findViewById(R.id.iv_requesting);
        failureText.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.GONE);
        loadingIcon.setAnimation(null);
        failureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On tap, the row flips to the loading state before the reload request, so the
                // user sees the spinner while the page loads.
                failureText.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(createLoadingAnimation());
                // Asks the inflater to load a page with an empty argument array.
                inflater.loadPage(new String[0]);
            }
        });
        return view;
    }

    private RotateAnimation createLoadingAnimation() {
        // One full turn around the view's centre (pivot 0.5 of its own width and height), lasting
        // 1000 ms, repeating without end and decelerating within each turn.
        RotateAnimation loadingAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnim.setInterpolator(new DecelerateInterpolator());
        loadingAnim.setRepeatCount(Animation.INFINITE);
        loadingAnim.setDuration(1000);
        return loadingAnim;
    }


    /**
     * Re-reads the feed from the inflater instead of trusting the current* fields, because those
     * hold whichever row was bound last, not necessarily the row that was clicked. Nothing is
     * launched when the feed list, the feed or its basic entity is null. The category, tag and
     * series extras are added only when present.
     */
    private void openDetail(int position) {
        if (inflater.getFeedInfos() == null) {
            return;
        }
        currentFeed = inflater.getFeedInfos().get(position);
        if (currentFeed == null) {
            return;
        }
        currentBasic = currentFeed.getFeedBasicEntity();
        if (currentBasic == null) {
            return;
        }
        currentCategory = currentFeed.getFeedCategoryEntity();

        Intent intent = new Intent(context, FeedItemDetailActivity.class);
        intent.putExtra(FeedItemDetailActivity.EXTRA_FEED_ID, currentBasic.getFeedId());
        intent.putExtra(FeedItemDetailActivity.EXTRA_CAN_COMMENT, currentBasic.isCanComment());
        if (currentCategory != null) {
            intent.putExtra("feed_category_id", currentCategory.getCategoryId());
        }
        if (currentFeed.getTag() != null) {
            intent.putExtra("feed_tag_id", currentFeed.getTag().getTagId());
        }
        if (currentFeed.getSeries() != null) {
            intent.putExtra("feed_series_id", currentFeed.getSeries().getSeriesId());
        }
        intent.putExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, sourcePage);
        context.startActivity(intent);
    }

    private View createLeftRightView(View convertView, final int position) {
        LeftRightHolder holder;
        // The instanceof check makes sure a recycled view from another row type is not reused, and
        // a new layout and holder are inflated for it instead.
        if (convertView != null && convertView.getTag() instanceof LeftRightHolder) {
            holder = (LeftRightHolder) convertView.getTag();
        } else {
            holder = new LeftRightHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_left_right, null);
            holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tag = (TextView) convertView.findViewById(R.id.tvTag);
            holder.comment = (TextView) convertView.findViewById(R.id.tvComment);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.ivPlay);
            convertView.setTag(holder);
        }

        // This must run before any binding, since everything below reads the current* fields it
        // sets.
        loadEntity(position);
        // The listener is replaced on every bind so that it captures this row's shifted position
        // rather than a recycled row's position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });

        if (currentImage != null) {
            // Fixed size from ObtezoUtils, unlike the single-image row, which follows the image's
            // aspect ratio.
            ImageSize size = ObtezoUtils.getImageSize();
            holder.image.getLayoutParams().width = size.getWidth();
            holder.image.getLayoutParams().height = size.getHeight();
            loadImage(holder.image, currentImage.getImageUrl());
            // The play overlay is shown only for playable sources and hidden otherwise, so a
            // recycled row does not keep the previous feed's overlay.
            if (currentImage.getIsPlayableSource()) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
        } else {
            AppLog.d(TAG, "can't set image size .");
        }

        // Title and label come from the basic entity. The category name fills the tag text.
        if (currentBasic != null) {
            holder.title.setText(currentBasic.getTitle());
            holder.comment.setText(currentBasic.getAttachedLabel());
        }

        if (currentCategory != null) {
            holder.tag.setText(currentCategory.getName());
        }
        return convertView;
    }

    private View createSingleImageView(View convertView, final int position) {
        SingleImageHolder holder;
        if (convertView != null && convertView.getTag() instanceof SingleImageHolder) {
            holder = (SingleImageHolder) convertView.getTag();
        } else {
            holder = new SingleImageHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_single_image, null);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tag = (TextView) convertView.findViewById(R.id.tvTag);
            holder.description = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.comment = (TextView) convertView.findViewById(R.id.tv_feed_single_comment);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.ivPlay);
            convertView.setTag(holder);
        }

        loadEntity(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });

        if (currentImage != null) {
            // The width is the screen width minus 30 dp, and the height follows the image's own
            // aspect ratio (see computeImageSize).
            ImageSize size = computeImageSize(currentImage.getWidth(), currentImage.getHeight(), 30);
            holder.image.getLayoutParams().width = size.getWidth();
            holder.image.getLayoutParams().height = size.getHeight();
            // Uses the question thumb placeholder and the computed size, unlike loadImage, which
            // uses the feed space holder and the fixed size.
            BitmapUtil.displayImageWithOptions(holder.image, R.drawable.question_thumb_background, currentImage.getImageUrl(), size, true, true);
            // In this template the title comes from the first image, not from the basic entity as
            // in the other templates.
            holder.title.setText(currentImage.getTitle());
            if (currentImage.getIsPlayableSource()) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
        }
        if (currentBasic != null) {
            holder.comment.setText(currentBasic.getAttachedLabel());
            // An empty or null subtitle hides the description row rather than leaving blank space.
            if (TextUtils.isEmpty(currentBasic.getSubtitle())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(currentBasic.getSubtitle());
            }
        }

        if (currentCategory != null) {
            holder.tag.setText(currentCategory.getName());
        }

        return convertView;
    }

    private View createCategoryView(View convertView) {
        CategoryHolder holder;
        if (convertView != null && convertView.getTag() instanceof CategoryHolder) {
            holder = (CategoryHolder) convertView.getTag();
        } else {
            holder = new CategoryHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_category_layout, null);
            holder.categoryList = (RecyclerView) convertView.findViewById(R.id.rv_feed_category);
            convertView.setTag(holder);
        }
        // A new category adapter and a horizontal layout manager are attached on every bind,
        // including when the holder is reused. The data is the inflater's current category list.
        CategoryAdapter categoryAdapter = new CategoryAdapter(context, inflater.getCategories());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.categoryList.setLayoutManager(linearLayoutManager);
        holder.categoryList.setAdapter(categoryAdapter);
        return convertView;
    }

    private View createTripleImageView(View convertView, final int position) {
        TripleImageHolder holder;
        if (convertView != null && convertView.getTag() instanceof TripleImageHolder) {
            holder = (TripleImageHolder) convertView.getTag();
        } else {
            holder = new TripleImageHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_triple_image, null);
            holder.firstImage = (ImageView) convertView.findViewById(R.id.ivImageFirst);
            holder.firstPlayIcon = (ImageView) convertView.findViewById(R.id.iv_play_first);
            holder.secondImage = (ImageView) convertView.findViewById(R.id.ivImageSecond);
            holder.secondPlayIcon = (ImageView) convertView.findViewById(R.id.iv_play_second);
            holder.thirdImage = (ImageView) convertView.findViewById(R.id.ivImageThird);
            holder.thirdPlayIcon = (ImageView) convertView.findViewById(R.id.iv_play_third);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.description = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.tag = (TextView) convertView.findViewById(R.id.tvTag);
            holder.comment = (TextView) convertView.findViewById(R.id.tvComment);
            convertView.setTag(holder);
        }
        loadEntity(position);

        // Title, subtitle and label are bound the same way as in the single-image row.
        if (currentBasic != null) {
            holder.title.setText(currentBasic.getTitle());
            String descriptionText = currentBasic.getSubtitle();
            if (TextUtils.isEmpty(descriptionText)) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(descriptionText);
            }
            holder.comment.setText(currentBasic.getAttachedLabel());
        }
        if (currentCategory != null) {
            holder.tag.setText(currentCategory.getName());
        }

        // The null check sits in the loop condition, so a null image list binds no slots. Images
        // past index 2 never reach a slot.
        for (int i = 0; currentImages != null && i < currentImages.size(); i++) {
            FeedImageInfoEntity feedImage = currentImages.get(i);
            String url = feedImage.getImageUrl();
            boolean isPlayable = feedImage.getIsPlayableSource();
            if (i == 0) {
                bindTripleItem(holder.firstImage, url, holder.firstPlayIcon, isPlayable);
            }
            if (i == 1) {
                bindTripleItem(holder.secondImage, url, holder.secondPlayIcon, isPlayable);
            }
            if (i == 2) {
                bindTripleItem(holder.thirdImage, url, holder.thirdPlayIcon, isPlayable);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });
        return convertView;
    }

    /**
     * Each slot gets the fixed image size, loads its URL through loadImage, and shows the play
     * overlay only for a playable source.
     */
    private void bindTripleItem(ImageView imageView, String imageUrl, ImageView playableIcon, boolean isPlayable) {
        ImageSize size = ObtezoUtils.getImageSize();
        imageView.getLayoutParams().width = size.getWidth();
        imageView.getLayoutParams().height = size.getHeight();
        loadImage(imageView, imageUrl);
        playableIcon.setVisibility(isPlayable ? View.VISIBLE : View.GONE);
    }

    private View createSpecialView(View convertView, final int position) {
        SpecialHolder holder;
        if (convertView != null && convertView.getTag() instanceof SpecialHolder) {
            holder = (SpecialHolder) convertView.getTag();
        } else {
            holder = new SpecialHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_special_layout, null);
            holder.loopView = (RecyclerView) convertView.findViewById(R.id.specialTemplateLoopView);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.tvSubtitle);
            holder.moreText = (TextView) convertView.findViewById(R.id.tv_scan_more);
            convertView.setTag(holder);
        }

        loadEntity(position);

        // The horizontal strip receives the full image list together with the feed's series, tag
        // and category. currentFeed is dereferenced here, so this template needs a non-null feed
        // at the position.
        FeedImagePagerAdapter imagePagerAdapter = new FeedImagePagerAdapter(context, currentImages, currentFeed.getSeries(), currentFeed.getTag(), currentFeed.getFeedCategoryEntity());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.loopView.setLayoutManager(linearLayoutManager);
        holder.loopView.setAdapter(imagePagerAdapter);
        if (currentBasic != null) {
            holder.title.setText(currentBasic.getTitle());
            if (TextUtils.isEmpty(currentBasic.getSubtitle())) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(currentBasic.getSubtitle());
            }
        }
        // Unlike the other templates, a click here opens the category screen rather than the
        // detail screen, again re-reading the feed at the captured position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inflater.getFeedInfos() == null) {
                    return;
                }
                currentFeed = inflater.getFeedInfos().get(position);

                if (currentFeed == null) {
                    return;
                }
                FeedInfoTag infoTag = currentFeed.getTag();
                FeedSeriesEntity seriesEntity = currentFeed.getSeries();
                // The tag id and the series id default to 0 when the feed has no tag or series.
                long tagId = 0;
                if (infoTag != null) {
                    tagId = infoTag.getTagId();
                }
                long seriesId = 0;
                if (seriesEntity != null) {
                    seriesId = seriesEntity.getSeriesId();
                }
                Intent intent = new Intent(context, FeedCategoryActivity.class);
                intent.putExtra("feed_tag_id", tagId);
                intent.putExtra("feed_series_id", seriesId);
                // A fixed value of 2 is passed here in place of sourcePage.
                intent.putExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, 2);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Every fixed-size image load goes through here, with the feed space holder as the placeholder
     * and the fixed image size as the target size.
     */
    private void loadImage(ImageView imageView, String url) {
        BitmapUtil.displayImageWithOptions(imageView, R.drawable.feed_space_holder, url, ObtezoUtils.getImageSize(), true, false);
    }

    /**
     * For example, a 600 by 400 image gives a scale of 0.667. On a 1080 px wide screen where
     * dpToPx(30) returns 90, the width is 990 and the height is 660. Both are truncated to int.
     */
    private ImageSize computeImageSize(int originWidth, int originHeight, int padding) {
        float scale = (float) originHeight / (float) originWidth;
        float actualDisplayWidth = ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(padding);
        float actualDisplayHeight = actualDisplayWidth * scale;
        AppLog.d(TAG, "width " + actualDisplayWidth + " height " + actualDisplayHeight + " scale " + scale);
        return new ImageSize((int) actualDisplayWidth, (int) actualDisplayHeight);
    }

    /**
     * Each holder caches the findViewById results for one row layout and is stored as that view's
     * tag, so the builders can check the holder type before reusing a view.
     */
    static class CategoryHolder {
        TextView titleText;
        RecyclerView categoryList;
    }

    static class LeftRightHolder {
        ImageView image;
        TextView title;
        TextView tag;
        TextView comment;
        ImageView playIcon;
    }

    static class SingleImageHolder {
        TextView title;
        TextView description;
        ImageView image;
        TextView tag;
        TextView comment;
        ImageView playIcon;
    }

    static class TripleImageHolder {
        ImageView firstImage;
        ImageView firstPlayIcon;
        ImageView secondImage;
        ImageView secondPlayIcon;
        ImageView thirdImage;
        ImageView thirdPlayIcon;
        TextView title;
        TextView description;
        TextView tag;
        TextView comment;
    }

    static class SpecialHolder {
        RecyclerView loopView;
        TextView title;
        TextView subtitle;
        TextView moreText;
    }

}
