/*
 * Lists courses for one subject. Each page request is a GET to the live courses endpoint with the
 * subject as a parameter. Each parsed page is passed to the optional DataLoadListener and then
 * returned to the pull-refresh controller. Rows are shown with MyLiveCoursesAdapter.
 */
package unnamed;

import android.widget.BaseAdapter;

import com.android.volley.Request;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;

public class CourseSubjectListController extends BaseCourseListController<Course> {
    private String subject;
    private int selectedIndex;
    DataLoadListener listener;

    public CourseSubjectListController(BackActionBarActivity activity) {
        super(activity);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected PullRefreshController.DataAccessor<Course> createRequestConfig() {
        return new PullRefreshController.DataAccessor<Course>() {
            @Override
            public void configureRequest(FormRequest.Builder requestBuilder, int page) {
                requestBuilder.setUrl(ObtezoUtils.liveApiHost + "/api/live/v1/merchant/courses");
                requestBuilder.setMethod(Request.Method.GET);
                requestBuilder.addCommonParams();
                requestBuilder.putParam("subject", subject);
            }

            @Override
            public ListResponse<Course> parseResult(String result, int page) {
                JsonParser parser = new JsonParser();
                CourseListResponse courseListResponse = parser.fromJson(result, CourseListResponse.class);
                // The listener hears about each page before the pull-refresh controller receives
                // it.
                if (listener != null) {
                    listener.onDataLoaded(courseListResponse);
                }
                return courseListResponse;
            }
        };
    }


    @Override
    protected BaseAdapter createAdapter(ArrayList<Course> courses) {
        return new MyLiveCoursesAdapter(activity, courses);
    }

    public void setListener(DataLoadListener listener) {
        this.listener = listener;
    }
}
