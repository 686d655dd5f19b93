/*
 * Loads pages of feed items for one category or one series from the server. loadPage sends a form
 * request keyed by the given id type, and both success and error go to the inherited
 * handleResponse, with errors passed as null. parse turns the body into a FeedHomePage. On the
 * first parse made while a listener is set, it also reports the header of the category or series.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCategoryEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedClassifyEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedHomePage;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedSeriesEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * 分类列表分页加载
 */
public class ClassifyInflater extends FeedInflater {
   private static final String TAG = "FeedClassifyInflater";

   // category_id 或者 series_id
   private String classifyType;
   private OnHeaderLoadedListener listener;
   /**
    * Set after the first header notification so that later pages do not repeat it.
    */
   private boolean notified = false;

   public interface OnHeaderLoadedListener {
      void onHeaderLoaded(String title,
                          String description,
                          String videoCount,
                          String headerImageUrl);
   }

   public ClassifyInflater(InflaterCallback callback, String... params) {
      super(callback, params);
   }

   @Override
   public void setup() {

   }

   @Override
   public void loadPage(String... params) {
      // params[0] names the id type and params[1] gives its value, e.g. ("series_id", "42") sends
      // series_id=42. The type is kept for parse.
      classifyType = params[0];
      // latest_order_id is lastShowOrder in refresh mode and "0" in any other mode.
      FormRequest request = new FormRequest.Builder()
              .setUrl(ObtezoUtils.BASE_URL + "/home_feed/get_home_feed_column_list/")
              .addCommonParams()
              .putParam(params[0], params[1])
              .putParam("latest_order_id", mode == MODE_REFRESH ? lastShowOrder : String.valueOf(0))
              .setListeners(new ClassifyResponseListener())
              .build();
      NetworkManager.getInstance().addRequest(request);
   }

   class ClassifyResponseListener extends GenericVolleyListener<String> {
      @Override
      public void onResponse(String response) {
         ClassifyInflater.this.handleResponse(response);
      }

      @Override
      public void onErrorResponse(VolleyError error) {
         ClassifyInflater.this.handleResponse(null);
      }
   }

   /**
    * 解析列表数据, 首次解析时回调分类或系列的头部信息
    */
   @Override
   protected FeedHomePage parse(String response) {
      FeedClassifyEntity entity = new JsonConverter().fromJson(response, FeedClassifyEntity.class);
      // If no listener is set yet, notified stays false, so a listener set later still gets the
      // header on the next parse.
      if (listener != null && !notified) {
         if (TextUtils.equals(classifyType, "category_id")) {
            FeedCategoryEntity category = entity.getClassifyDetail().getFeedCategoryEntity();
            if (category != null) {
               listener.onHeaderLoaded(category.getName(), category.getDescription(), "", category.getBackgroundImageUrl());
            }
         } else if (TextUtils.equals(classifyType, "series_id")) {
            FeedSeriesEntity series = entity.getClassifyDetail().getFeedSeriesEntity();
            if (series != null) {
               // A series header fills the third argument with its description and leaves the
               // description argument empty. A category header passes its description and leaves
               // the count empty.
               listener.onHeaderLoaded(series.getName(), "", series.getDescription(), series.getBackgroundImageUrl());
            }
         }
         // Marked even when the id type matches neither case or the detail is null, so the header
         // is tried only once.
         notified = true;
      }
      FeedHomePage page = new FeedHomePage();
      page.setFeedinfoList(entity.getClassifyDetail().getFeedInfoEntityList());
      return page;
   }

   public void setListener(OnHeaderLoadedListener listener) {
      this.listener = listener;
   }
}
