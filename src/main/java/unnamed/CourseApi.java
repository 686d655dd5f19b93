/*
 * A single shared instance that sends course requests through the app's network layer. It adapts
 * each Volley listener to a ResponseCallback, forwarding the response text to onSuccess and any
 * VolleyError to onError. getIndexData builds its own GET request; recommendTeacher delegates to
 * WBNetWorkManager.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * Requests of the student course pages; each answers the raw response text to a ResponseCallback.
 */
public class CourseApi {
    private static CourseApi instance;

    public static synchronized CourseApi getInstance() {
        if (instance == null) {
            instance = new CourseApi();
        }
        return instance;
    }

    /**
     * The home page's data: banners, sections, activity and the user's payment status.
     */
    public void getIndexData(final ResponseCallback<String> callback) {
        // A GET to the student index path on the API host, carrying the builder's common
        // parameters.
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/index/")
                .setMethod(Request.Method.GET)
                .setListeners(toListener(callback))
                .addCommonParams()
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Another free teacher of the grade and subject (/white_board/wb_smart_commend_teacher/, as
     * WBNetWorkManager.smartCommendTeacherDefault); the answer is the connect-info array.
     */
    public void recommendTeacher(String grade, String subject, int level, ResponseCallback<String> callback) {
        // Grade, subject and level are passed through unchanged; only the listener is adapted.
        WBNetWorkManager.getInstance().smartCommendTeacherDefault(grade, subject, level, toListener(callback));
    }

    /**
     * The adapter calls the callback with no null check, so callback must not be null. Each
     * response or error goes straight through without any parsing.
     */
    private static GenericVolleyListener<String> toListener(final ResponseCallback<String> callback) {
        return new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };
    }
}
