/*
 * Renders a home feed in a RecyclerView, picking each row's layout from the view-type list that
 * FeedInflater supplies and binding it to the feed entry at the matching index. When a header view
 * is set, it takes position 0 and every later row shifts down by one. Each bind first calls
 * loadFeedItem, which fills shared fields (feed, image list, first image, basic and category
 * entities) that the row's bind method then reads, so these fields only ever describe the row
 * bound most recently. Tapping a row opens a detail or category screen built from the same feed
 * data.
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
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

/**
 * Adapter to align with the items in this RecyclerView.
 */
public class HomeFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = "HomeFragmentAdapter";

  private Context context;
  private final LayoutInflater inflater;
  /**
   * Holds one entry per row, not counting the header. getItemCount and getItemViewType read it,
   * and only refreshViewTypes replaces it.
   */
  private List<FeedInflater.InflaterViewType> viewTypes;
  private FeedInflater feedInflater;
  /**
   * When non-null, this view fills adapter position 0, and getItemCount and getItemViewType shift
   * every other row by one.
   */
  private View headerView;

  // Feed related information, only available when the view of a specific view holder has been inflated to the screen.
  private FeedInfoEntity currentFeed;
  /**
   * loadFeedItem resets each of these to null before loading, so a feed missing one of them never
   * exposes the previous row's value through that field.
   */
  private List<FeedImageInfoEntity> imageInfoList;
  private FeedImageInfoEntity firstImage;
  private FeedBasicEntity basicEntity;
  private FeedCategoryEntity categoryEntity;

  /**
   * Forwarded as the EXTRA_SHOULD_FINISH extra when a feed detail screen is opened.
   */
  private int sourceType;

  private volatile boolean loading = false;

  public HomeFragmentAdapter(Context context, FeedInflater feedInflater) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.feedInflater = feedInflater;
    // Loads the view types up front so they are ready before RecyclerView first asks for a count
    // or a type.
    refreshViewTypes();
  }

  /**
   * Takes the list reference that feedInflater returns at call time. Calling this again picks up a
   * newly returned list, and a null feedInflater leaves the old value in place.
   */
  public void refreshViewTypes() {
    if (feedInflater != null) {
      viewTypes = feedInflater.getViewTypes();
    }
  }

  public void setSourceType(int type) {
    sourceType = type;
  }

  /**
   * Builds an intent for FeedItemDetailActivity from the feed at this index in feedInflater's
   * list. It returns silently when the list, the feed or its basic entity is null. Category, tag
   * and series ids are added only when those parts exist. It overwrites the shared currentFeed,
   * basicEntity and categoryEntity fields.
   */
  private void openFeedDetail(int position) {
    if (feedInflater.getFeedInfos() == null) {
      return;
    }

    currentFeed = feedInflater.getFeedInfos().get(position);
    if (currentFeed == null) {
      return;
    }

    basicEntity = currentFeed.getFeedBasicEntity();
    if (basicEntity == null) {
      return;
    }

    categoryEntity = currentFeed.getFeedCategoryEntity();
    Intent intent = new Intent(context, FeedItemDetailActivity.class);
    intent.putExtra(FeedItemDetailActivity.EXTRA_FEED_ID, basicEntity.getFeedId());
    intent.putExtra(FeedItemDetailActivity.EXTRA_CAN_COMMENT, basicEntity.isCanComment());
    if (categoryEntity != null) {
      intent.putExtra("feed_category_id", categoryEntity.getCategoryId());
    }

    FeedInfoTag feedInfoTag = currentFeed.getTag();
    if (feedInfoTag != null) {
      intent.putExtra("feed_tag_id", feedInfoTag.getTagId());
    }

    FeedSeriesEntity seriesEntity = currentFeed.getSeries();
    if (seriesEntity != null) {
      intent.putExtra("feed_series_id", seriesEntity.getSeriesId());
    }

    // The value set through setSourceType is forwarded here, whereas the special template's click
    // always sends 2.
    intent.putExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, sourceType);
    context.startActivity(intent);
  }

  /**
   * Clears the shared fields, then refills them from the feed at this index. A null list, an index
   * at or past its size, or a null feed leaves them all null. firstImage is set only when the
   * image list has at least one entry.
   */
  private void loadFeedItem(int position) {
    currentFeed = null;
    imageInfoList = null;
    firstImage = null;
    basicEntity = null;
    categoryEntity = null;

    // In case multi view types requires RecyclerView to access an index that's larger than the array size.
    if (feedInflater.getFeedInfos() == null || position >= feedInflater.getFeedInfos().size()) {
      return;
    }

    currentFeed = feedInflater.getFeedInfos().get(position);
    if (currentFeed == null) {
      return;
    }

    imageInfoList = currentFeed.getImageInfoList();
    basicEntity = currentFeed.getFeedBasicEntity();
    categoryEntity = currentFeed.getFeedCategoryEntity();

    if (imageInfoList == null || imageInfoList.size() == 0) {
      return;
    }

    firstImage = imageInfoList.get(0);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder = null;
    // The int view type is the enum ordinal produced by getItemViewType, turned back into the enum
    // through values(), so the two must use the same enum order.
    FeedInflater.InflaterViewType type = FeedInflater.InflaterViewType.values()[viewType];

    switch (type) {
      case HeaderTemplate:
        // The header holder wraps the headerView instance itself rather than a newly inflated
        // layout.
        holder = new HeaderViewHolder(headerView);
        break;
      case LeftRightTemplate:
        holder = new LeftRightViewHolder(inflater.inflate(R.layout.item_feed_left_right, parent, false));
        break;
      case SpecialTemplate:
        holder = new SpecialViewHolder(inflater.inflate(R.layout.item_feed_special_layout, parent, false));
        break;
      case CategoryListTemplate:
        holder = new CategoryViewHolder(inflater.inflate(R.layout.item_feed_category_layout, parent, false));
        break;
      case UpDownSingleTemplate:
        holder = new SingleImageViewHolder(inflater.inflate(R.layout.item_feed_single_image, parent, false));
        break;
      case UpDownTripleTemplate:
        holder = new TripleViewHolder(inflater.inflate(R.layout.item_feed_triple_image, parent, false));
        break;
      case FooterTemplate:
        holder = new FooterViewHolder(inflater.inflate(R.layout.item_home_fragment_footer, parent, false));
        break;
      default:
        // Unlike the other cases, this inflates without a parent, so the layout parameters on the
        // layout's root element are not applied.
        holder = new DefaultViewHolder(inflater.inflate(R.layout.item_feed_default_layout, null));
        break;
    }

    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Maps the adapter position to a feed index. Any position above 0 loses one for the header
    // slot, and then one more when it is past 5 and categories exist. For example, position 3
    // gives index 2, and position 8 with categories gives 7 and then 6.
    int pos = position > 0 ? position - 1 : position;
    if (pos > 5 && feedInflater.getCategories() != null && feedInflater.getCategories().size() > 0) {
      pos = pos - 1;
    }

    // The holder classes are separate types, so exactly one of these branches runs for a given
    // holder.
    if (holder instanceof HeaderViewHolder) {
      bindHeader((HeaderViewHolder) holder, pos);
    }

    if (holder instanceof SpecialViewHolder) {
      bindSpecial((SpecialViewHolder) holder, pos);
    }

    if (holder instanceof TripleViewHolder) {
      bindTriple((TripleViewHolder) holder, pos);
    }

    if (holder instanceof CategoryViewHolder) {
      bindCategoryList((CategoryViewHolder) holder, pos);
    }

    if (holder instanceof SingleImageViewHolder) {
      bindSingleImage((SingleImageViewHolder) holder, pos);
    }

    if (holder instanceof LeftRightViewHolder) {
      bindLeftRight((LeftRightViewHolder) holder, pos);
    }

    if (holder instanceof DefaultViewHolder) {
      bindDefault((DefaultViewHolder) holder, pos);
    }

    if (holder instanceof FooterViewHolder) {
      bindFooter((FooterViewHolder) holder, pos);
    }
  }

  /**
   * Subtracts one only when a header is set and the position is past it. For example, 4 gives 3
   * with a header and 4 without one.
   */
  private int adjustPosition(int position) {
    int pos = position;
    if (headerView != null && position > 0) {
      pos -= 1;
    }

    return pos;
  }

  private void bindHeader(HeaderViewHolder holder, int position) {

  }

  private void bindFooter(FooterViewHolder holder, int position) {

  }

  private void bindDefault(DefaultViewHolder holder, int position) {

  }

  /**
   * Loads the feed into the shared fields, sets the tap listener, and then fills only the views
   * whose source entity exists. The listener captures the position, so a tap looks up that index
   * again in feedInflater's list.
   */
  private void bindLeftRight(LeftRightViewHolder holder, final int position) {
    loadFeedItem(position);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFeedDetail(position);
      }
    });

    if (firstImage != null) {
      // Fixed size from ObtezoUtils, unlike the single-image template, which follows the image's
      // aspect ratio.
      ImageSize imageSize = ObtezoUtils.getImageSize();
      holder.image.getLayoutParams().width = imageSize.getWidth();
      holder.image.getLayoutParams().height = imageSize.getHeight();

      loadImage(holder.image, firstImage.getImageUrl());
      // Both branches set the play icon's visibility, so a recycled row never keeps the icon state
      // of an earlier feed.
      if (firstImage.getIsPlayableSource()) {
        holder.play.setVisibility(View.VISIBLE);
      }
      else {
        holder.play.setVisibility(View.GONE);
      }
    }

    if (basicEntity != null) {
      holder.title.setText(basicEntity.getTitle());
      holder.comment.setText(basicEntity.getAttachedLabel());
    }

    if (categoryEntity != null) {
      holder.tag.setText(categoryEntity.getName());
    }
  }

  /**
   * Follows the same flow as bindLeftRight, with two differences: the image height follows the
   * image's own aspect ratio through computeImageSize with 30 dp of padding, and the title comes
   * from the first image rather than from basicEntity.
   */
  private void bindSingleImage(SingleImageViewHolder holder, final int position) {
    loadFeedItem(position);

    holder.itemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openFeedDetail(position);
      }
    });

    if (firstImage != null) {
      ImageSize imageSize = computeImageSize(firstImage.getWidth(), firstImage.getHeight(), 30);
      holder.image.getLayoutParams().width = imageSize.getWidth();
      holder.image.getLayoutParams().height = imageSize.getHeight();

      // Uses the question_thumb_background placeholder and the ratio-based size, not the feed
      // placeholder and fixed size that loadImage applies.
      BitmapUtil.displayImageWithOptions(holder.image, R.drawable.question_thumb_background, firstImage.getImageUrl(), imageSize, true, true);
      holder.title.setText(firstImage.getTitle());
      if (firstImage.getIsPlayableSource()) {
        holder.play.setVisibility(View.VISIBLE);
      }
      else {
        holder.play.setVisibility(View.GONE);
      }
    }

    if (basicEntity != null) {
      holder.comment.setText(basicEntity.getAttachedLabel());

      // An empty or null subtitle hides the description, and a non-empty one shows it again for
      // recycled rows.
      if (TextUtils.isEmpty(basicEntity.getSubtitle())) {
        holder.description.setVisibility(View.GONE);
      }
      else {
        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(basicEntity.getSubtitle());
      }
    }

    if (categoryEntity != null) {
      holder.tag.setText(categoryEntity.getName());
    }
  }

  /**
   * Creates a new CategoryAdapter and a horizontal LinearLayoutManager over feedInflater's
   * category list on every bind. The position is not used.
   */
  private void bindCategoryList(CategoryViewHolder holder, int position) {
    CategoryAdapter adapter = new CategoryAdapter(context, feedInflater.getCategories());
    LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    holder.categoryList.setLayoutManager(layoutManager);
    // Keeps the inner horizontal list from taking part in nested scrolling with the outer feed
    // list.
    holder.categoryList.setNestedScrollingEnabled(false);
    holder.categoryList.setAdapter(adapter);
  }

  /**
   * Fills up to three image slots from the feed's image list. Entries past the third are iterated
   * but have no slot. A slot with no matching entry is not touched, and the tap listener is set
   * last.
   */
  private void bindTriple(TripleViewHolder holder, final int position) {
    // Like the other templates, basicEntity, categoryEntity and imageInfoList are checked for
    // null, and a missing part leaves its views untouched.
    loadFeedItem(position);

    if (basicEntity != null) {
      holder.title.setText(basicEntity.getTitle());
      String subtitle = basicEntity.getSubtitle();
      if (TextUtils.isEmpty(subtitle)) {
        holder.description.setVisibility(View.GONE);
      }
      else {
        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(subtitle);
      }
      holder.comment.setText(basicEntity.getAttachedLabel());
    }

    if (categoryEntity != null) {
      holder.tag.setText(categoryEntity.getName());
    }

    // The null check sits in the loop condition, so a null image list skips the loop entirely.
    for (int i = 0; imageInfoList != null && i < imageInfoList.size(); i++) {
      FeedImageInfoEntity image = imageInfoList.get(i);
      String imageUrl = image.getImageUrl();
      boolean isPlayable = image.getIsPlayableSource();

      if (i == 0) {
        bindImageWithPlay(holder.firstImage, imageUrl, holder.firstPlay, isPlayable);
      }

      if (i == 1) {
        bindImageWithPlay(holder.secondImage, imageUrl, holder.secondPlay, isPlayable);
      }

      if (i == 2) {
        bindImageWithPlay(holder.thirdImage, imageUrl, holder.thirdPlay, isPlayable);
      }
    }

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFeedDetail(position);
      }
    });
  }

  /**
   * Sizes one image slot, loads its URL through loadImage, and shows playView only for playable
   * sources.
   */
  private void bindImageWithPlay(ImageView imageView, String imageUrl, ImageView playView, boolean isPlayable) {
    // Every slot uses the same fixed size from ObtezoUtils, whatever the image's own dimensions.
    ImageSize size = ObtezoUtils.getImageSize();
    imageView.getLayoutParams().width = size.getWidth();
    imageView.getLayoutParams().height = size.getHeight();

    loadImage(imageView, imageUrl);
    playView.setVisibility(isPlayable ? View.VISIBLE : View.GONE);
  }

  /**
   * Binds a horizontal list of the feed's images through FeedImagePagerAdapter, plus the title and
   * subtitle. A tap opens FeedCategoryActivity for the feed's tag and series rather than the
   * detail screen.
   */
  private void bindSpecial(SpecialViewHolder holder, final int position) {
    // A row with no feed at this index is left unbound.
    // imageInfoList may be null and is passed on as is.
    loadFeedItem(position);
    if (currentFeed == null) {
      return;
    }

    // A new adapter is created on every bind and is given the feed's series, tag and category
    // along with its images.
    FeedImagePagerAdapter adapter = new FeedImagePagerAdapter(context, imageInfoList, currentFeed.getSeries(),
        currentFeed.getTag(), currentFeed.getFeedCategoryEntity());
    LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    holder.loopView.setLayoutManager(layoutManager);
    holder.loopView.setAdapter(adapter);

    if (basicEntity != null) {
      holder.title.setText(basicEntity.getTitle());
      if (TextUtils.isEmpty(basicEntity.getSubtitle())) {
        holder.subtitle.setVisibility(View.GONE);
      }
      else {
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(basicEntity.getSubtitle());
      }
    }

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tap reads the feed at the captured position again and overwrites the shared
        // currentFeed field.
        if (feedInflater.getFeedInfos() == null) {
          return;
        }

        currentFeed = feedInflater.getFeedInfos().get(position);
        if (currentFeed == null) {
          return;
        }

        FeedInfoTag tag = currentFeed.getTag();
        FeedSeriesEntity series = currentFeed.getSeries();
        // A missing tag or series is sent as id 0.
        long tagId = tag == null ? 0 : tag.getTagId();
        long seriesId = series == null ? 0 : series.getSeriesId();
        Intent intent = new Intent(context, FeedCategoryActivity.class);
        intent.putExtra("feed_tag_id", tagId);
        intent.putExtra("feed_series_id", seriesId);
        intent.putExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, 2);
        context.startActivity(intent);
      }
    });
  }

  /**
   * Shared loader used by bindLeftRight and bindImageWithPlay.
   */
  private void loadImage(ImageView imageView, String imageUrl) {
    // The feed_space_holder placeholder and the fixed ObtezoUtils size apply to every image loaded
    // through here.
    BitmapUtil.displayImageWithOptions(imageView, R.drawable.feed_space_holder, imageUrl, ObtezoUtils.getImageSize(), true, false);
  }

  /**
   * Looks up the three image and play-icon pairs and the text views once per inflated row, so
   * binds do not search the view tree again.
   */
  public static class TripleViewHolder extends RecyclerView.ViewHolder {
    ImageView firstImage;
    ImageView firstPlay;
    ImageView secondImage;
    ImageView secondPlay;
    ImageView thirdImage;
    ImageView thirdPlay;
    TextView title;
    TextView description;
    TextView tag;
    TextView comment;

    TripleViewHolder(View view) {
      super(view);
      firstImage = (ImageView) view.findViewById(R.id.ivImageFirst);
      firstPlay = (ImageView) view.findViewById(R.id.iv_play_first);
      secondImage = (ImageView) view.findViewById(R.id.ivImageSecond);
      secondPlay = (ImageView) view.findViewById(R.id.iv_play_second);
      thirdImage = (ImageView) view.findViewById(R.id.ivImageThird);
      thirdPlay = (ImageView) view.findViewById(R.id.iv_play_third);
      title = (TextView) view.findViewById(R.id.tvTitle);
      description = (TextView) view.findViewById(R.id.tvDescription);
      tag = (TextView) view.findViewById(R.id.tvTag);
      comment = (TextView) view.findViewById(R.id.tvComment);
    }
  }

  static class SpecialViewHolder extends RecyclerView.ViewHolder {
    /**
     * The horizontal list that bindSpecial gives a fresh FeedImagePagerAdapter on each bind.
     */
    RecyclerView loopView;
    TextView title;
    TextView subtitle;
    TextView moreButton;

    SpecialViewHolder(View view) {
      super(view);
      loopView = (RecyclerView) view.findViewById(R.id.specialTemplateLoopView);
      title = (TextView) view.findViewById(R.id.tvTitle);
      subtitle = (TextView) view.findViewById(R.id.tvSubtitle);
      moreButton = (TextView) view.findViewById(R.id.tv_scan_more);
    }
  }

  public static class CategoryViewHolder extends RecyclerView.ViewHolder {
    /**
     * Receives a new CategoryAdapter and layout manager each time bindCategoryList runs.
     */
    RecyclerView categoryList;

    CategoryViewHolder(View view) {
      super(view);
      categoryList = (RecyclerView) view.findViewById(R.id.rv_feed_category);
    }
  }

  /**
   * Holds the views that bindSingleImage fills, including the description it hides or shows.
   */
  static class SingleImageViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    TextView tag;
    TextView description;
    ImageView image;
    TextView comment;
    ImageView play;

    SingleImageViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.tvTitle);
      tag = (TextView) view.findViewById(R.id.tvTag);
      description = (TextView) view.findViewById(R.id.tvDescription);
      image = (ImageView) view.findViewById(R.id.ivImage);
      comment = (TextView) view.findViewById(R.id.tv_feed_single_comment);
      play = (ImageView) view.findViewById(R.id.ivPlay);
    }
  }

  /**
   * Holds the views that bindLeftRight fills with fixed-size image data.
   */
  static class LeftRightViewHolder extends RecyclerView.ViewHolder {
    ImageView image;
    TextView tag;
    TextView title;
    TextView comment;
    ImageView play;

    LeftRightViewHolder(View view) {
      super(view);
      image = (ImageView) view.findViewById(R.id.ivImage);
      title = (TextView) view.findViewById(R.id.tvTitle);
      tag = (TextView) view.findViewById(R.id.tvTag);
      comment = (TextView) view.findViewById(R.id.tvComment);
      play = (ImageView) view.findViewById(R.id.ivPlay);
    }
  }

  static class DefaultViewHolder extends RecyclerView.ViewHolder {
    DefaultViewHolder(View view) {
      super(view);
    }
  }

  /**
   * Wraps the view passed to setHeaderView rather than an inflated layout.
   */
  static class HeaderViewHolder extends RecyclerView.ViewHolder {
    HeaderViewHolder(View view) {
      super(view);
    }
  }

  static class FooterViewHolder extends RecyclerView.ViewHolder {
    FooterViewHolder(View view) {
      super(view);
    }
  }

  /**
   * Returns HeaderTemplate's ordinal for position 0 when a header is set. Otherwise it returns the
   * ordinal of the viewTypes entry at the position, shifted by one when there is a header. For
   * example, with a header, position 3 reads viewTypes entry 2, and without one it reads entry 3.
   */
  @Override
  public int getItemViewType(int position) {
    int pos = position;
    int viewType = FeedInflater.InflaterViewType.HeaderTemplate.ordinal();

    if (position == 0 && headerView != null) {
      return viewType;
    }

    if (position > 0 && headerView != null) {
      pos--;
    }

    return viewTypes.get(pos).ordinal();
  }

  @Override
  public int getItemCount() {
    // Adds one slot for the header. For example, 10 view types give 11 rows when a header is set.
    return headerView == null ? viewTypes.size() : viewTypes.size() + 1;
  }

  @Override
  public long getItemId(int position) {
    // The id equals the position, so a row's id changes whenever rows shift.
    return position;
  }

  /**
   * The width is the screen width minus the padding converted from dp to pixels, and the height
   * keeps the image's height-to-width ratio. For example, a 1080 px screen with 30 dp at 3 px per
   * dp gives a width of 990, and an 800x400 image (ratio 0.5) then gives a height of 495. A zero
   * width makes the ratio infinite, or NaN when the height is also zero, which the int cast turns
   * into Integer.MAX_VALUE or 0.
   */
  private ImageSize computeImageSize(int originWidth, int originHeight, int padding) {
    float displayWidth = ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(padding);
    float ratio = ((float) originHeight) / originWidth;

    return new ImageSize((int) displayWidth, (int) (displayWidth * ratio));
  }

  /**
   * Changing the header alters the item count and every position mapping. No change notification
   * is sent here.
   */
  public void setHeaderView(View headerView) {
    this.headerView = headerView;
  }
}
