/*
 * Feeds a RecyclerView with a fixed collection entry at position 0, followed by one entry per feed
 * category. Every position uses the same item layout through CategoryViewHolder. Binding sets the
 * thumbnail and title and attaches a click listener that opens the matching screen. Category
 * positions are offset by one into the list, so adapter positions and list indices always differ
 * by one.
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
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCategoryEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCategoryActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCollectionsActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Queue;

/**
 * 分类Adapter
 */
public class CategoryAdapter extends RecyclerView.Adapter {

   private Context context;
   private List<FeedCategoryEntity> categories;
   private LayoutInflater inflater;
   private float scale;
   private Queue<View> recycledViews;

   public CategoryAdapter(Context context, List<FeedCategoryEntity> categories) {
      this.context = context;
      this.categories = categories;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Every view type gets the same holder, which is what makes the cast in onBindViewHolder
      // hold.
      return createItemViewHolder(parent, viewType);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItemView((CategoryViewHolder) holder, position);
   }

   public CategoryViewHolder createItemViewHolder(ViewGroup root, int viewType) {
      View item = LayoutInflater.from(context).inflate(R.layout.item_feed_category_view_page, root, false);
      return new CategoryViewHolder(item);
   }

   public void bindItemView(CategoryViewHolder holder, int pos) {
      // 第一项固定为"我的收藏"
      if (pos == 0) {
         holder.thumbnail.setImageResource(R.drawable.feed_my_collection);
         holder.titleView.setText("我的收藏");
         // Listeners are reassigned on every bind because holders are recycled between positions;
         // otherwise a reused holder would keep the previous position's action.
         holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Logged-out users are sent to the registration screen instead of their
               // collections.
               if (!ObtezoUtils.isLoggedIn()) {
                  context.startActivity(new Intent(context, RegisterActivity.class));
               } else {
                  context.startActivity(new Intent(context, FeedCollectionsActivity.class));
               }
            }
         });
      } else {
         // Shifted by one to skip the fixed entry: adapter position 3 reads categories.get(2).
         final FeedCategoryEntity category = categories.get(pos - 1);

         // The image is cached in memory and on disk and scaled down exactly to the target view
         // size.
         ImageLoader.getInstance().displayImage(category.getThumbnailImageUrl(),
                 holder.thumbnail,
                 new DisplayImageOptions.Builder()
                         .cacheInMemory(true)
                         .cacheOnDisk(true)
                         .imageScaleType(ImageScaleType.EXACTLY)
                         .build());

         holder.titleView.setText(category.getName());
         holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The context is cast to BackActionBarActivity here, so the adapter must be built
               // with that kind of activity or the click throws ClassCastException. The page name
               // carries the category id.
               Analytics.startPageByName("feed_homepage_category_click_" + category.getCategoryId(), (BackActionBarActivity) context);
               Intent intent = new Intent(context, FeedCategoryActivity.class);
               intent.putExtra("feed_category_id", category.getCategoryId());
               // The category id goes to the next screen together with a should-finish flag set to
               // 1.
               intent.putExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, 1);
               context.startActivity(intent);
            }
         });
      }
   }

   public class CategoryViewHolder extends RecyclerView.ViewHolder {
      public View rootView;
      public ImageView thumbnail;
      public TextView titleView;

      public CategoryViewHolder(View itemView) {
         super(itemView);
         rootView = itemView;
         thumbnail = (ImageView) itemView.findViewById(R.id.ivImage);
         titleView = (TextView) itemView.findViewById(R.id.tvTitle);
      }
   }
   @Override
   public int getItemCount() {
      // A null list still yields one item, the collection entry; three categories give four items.
      return categories == null ? 1 : categories.size() + 1;
   }

}
