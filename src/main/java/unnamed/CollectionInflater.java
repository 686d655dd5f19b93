/*
 * Loads the user's collected feed items from the server page by page. The response listener
 * decodes the body itself rather than going through parse. It checks the meta status, applies the
 * items as a new page, and resets the mode. Errors fall back to the inherited handleResponse with
 * null.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedHomePage;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedInfoEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

/**
 * 收藏夹数据刷新
 */

public class CollectionInflater extends FeedInflater {
   private CollectionResponse collectionResponse;

   public CollectionInflater(InflaterCallback callback, String... params) {
      super(callback, params);
   }

   @Override
   public void setup() {
   }

   @Override
   public void loadPage(String... params) {
      // start_id is lastShowOrder in refresh mode and "0" otherwise.
      FormRequest request = new FormRequest.Builder()
              .setUrl(ObtezoUtils.BASE_URL + "/home_feed/get_home_feed_collection/")
              .addCommonParams()
              .putParam("start_id", mode == MODE_REFRESH ? lastShowOrder : String.valueOf(0))
              .setListeners(new CollectionResponseListener())
              .build();
      NetworkManager.getInstance().addRequest(request);
   }

   /**
    * 解析{@link CollectionResponse}, 然后转化为{@link FeedHomePage}
    */
   class CollectionResponseListener extends GenericVolleyListener<String> {

      @Override
      public void onResponse(String json) {
         if (json == null && callback != null) {
            callback.onLoadFailed();
         }
         collectionResponse = new JsonConverter().fromJson(json, CollectionResponse.class);
         ApiResult meta = ResponseDecoder.parseMeta(json);
         // A missing meta or any non-zero status counts as a failure.
         if (meta == null || meta.getStatus() != 0) {
            callback.onLoadFailed();
            return;
         }

         // A body without a data list ends quietly, leaving the current items and the callback
         // untouched.
         if (collectionResponse == null || collectionResponse.getFeedInfoList() == null) {
            return;
         }
         if (viewTypes != null) {
            // Cached view types are cleared before the new page is applied.
            viewTypes.clear();
         }

         FeedHomePage page = new FeedHomePage();
         page.setFeedinfoList(collectionResponse.getFeedInfoList());
         applyPage(page);
         // The mode returns to initial after each successful load.
         mode = MODE_INITIAL;
         if (callback != null) {
            callback.onDataLoaded();
         }
      }

      @Override
      public void onErrorResponse(VolleyError error) {
         handleResponse(null);
      }
   }

   @Override
   public FeedHomePage parse(String response) {
      // The listener above builds its pages itself, so this returns null.
      return null;
   }

   static class CollectionResponse {
      /**
       * Maps the JSON "data" array onto the item list.
       */
      @JsonField(value = "data")
      private List<FeedInfoEntity> feedInfoList;
      public List<FeedInfoEntity> getFeedInfoList() { return feedInfoList;}
   }

}
