/*
 * Lists the classes of one course. handleIntent takes the course id from the launching intent, and
 * each page request is a GET to that course's endpoint. Each parsed response goes to the optional
 * DataLoadListener and then to the pull-refresh controller. Rows are shown with LiveCourseAdapter.
 */
package unnamed;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.android.volley.Request;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;

public class LiveCourseListController extends BaseCourseListController<ClassInfo> {
    LiveCourseListResponse courseListResponse;
    String courseId;

    DataLoadListener listener;

    public LiveCourseListController(BackActionBarActivity activity) {
        super(activity);
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent keeps whatever course id was set before. handleIntent has to run before
        // the first load, because the id is read when each request is built.
        if (intent != null) {
            courseId = intent.getStringExtra("COURSE_ID");
        }
    }

    @Override
    protected PullRefreshController.DataAccessor<ClassInfo> createRequestConfig() {
        return new PullRefreshController.DataAccessor<ClassInfo>() {
            @Override
            public void configureRequest(FormRequest.Builder requestBuilder, int page) {
                // The course id is part of the path and no page parameter is added, so every page
                // asks for the same URL.
                requestBuilder.setUrl(ObtezoUtils.liveApiHost + "/api/live/v1/merchant/courses/" + courseId);
                requestBuilder.addCommonParams();
                requestBuilder.setMethod(Request.Method.GET);

            }

            @Override
            public ListResponse<ClassInfo> parseResult(String result, int page) {
                JsonParser parser = new JsonParser();
                LiveCourseListResponse response = parser.fromJson(result, LiveCourseListResponse.class);
                if (listener != null) {
                    listener.onDataLoaded(response);
                }
                return response;
            }
        };
    }

    @Override
    protected BaseAdapter createAdapter(ArrayList<ClassInfo> result) {
        LiveCourseAdapter adapter = new LiveCourseAdapter(activity);
        adapter.setItems(result);
        return adapter;
    }

    public void setListener(DataLoadListener listener) {
        this.listener = listener;
    }
}
