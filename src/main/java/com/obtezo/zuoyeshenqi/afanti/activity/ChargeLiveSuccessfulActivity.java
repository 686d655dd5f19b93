/*
 * Shown after a live-course payment: it reads a course id from the starting intent, fetches that
 * course's description with a GET request, and fills in the course name and brief. Every response
 * path, success or failure, ends by hiding the loading image, and failures also show a toast. When
 * the course id is empty, no request is sent and the loading image stays visible. onClickMyCourse
 * leaves the screen for the live-course list.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.CourseDesc;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import unnamed.ApiResult;
import unnamed.FormRequest;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * Shows the result of a live-course payment; the course id it loads is kept so the no_network
 * click case can repeat the same request.
 */
public class ChargeLiveSuccessfulActivity extends BackActionBarActivity implements View.OnClickListener{
    private ImageView loadingImageView;
    private TextView courseNameView;
    private TextView courseBriefView;

    private String courseId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_charge_live_successful;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("付款");

        courseNameView = (TextView) findViewById(R.id.course_name);
        courseBriefView = (TextView) findViewById(R.id.course_brief);
        loadingImageView = (ImageView) findViewById(R.id.loading_imgView);

        // Read before loadCourse runs, because the request URL is built from it.
        courseId = getIntent().getStringExtra("courseId");

        if (!TextUtils.isEmpty(courseId)) {
            loadCourse(courseId);
        }
    }

    /**
     * Finishing here takes this result screen off the back stack, so pressing back from the course
     * list does not return to it.
     */
    public void onClickMyCourse(View v) {
        Intent intent = new Intent(this, MyLiveCourseListActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.no_network:
            loadCourse(courseId);
            break;
        }
    }

    /**
     * Requests go through NetworkManager's queue, and the callbacks below run later. Only the
     * views and loadingImageView are touched from those callbacks.
     */
    private void loadCourse(String courseId) {
        String api = ObtezoUtils.apiHost + "/api/live/v1/app/courses/{course_id}";
        // The id is passed as a replaceAll replacement string, where '$' and '\' have special
        // meaning. The braces are escaped because '{' is a regex metacharacter.
        api = api.replaceAll("\\{course_id\\}", String.valueOf(courseId));
        StringBuilder url = new StringBuilder(api);
        // For id 42 the URL becomes apiHost + "/api/live/v1/app/courses/42?platform=a&version=<app
        // version>&install_id=<install id>".
        url.append("?platform=a").append("&version=")
                .append(ObtezoUtils.getAppVersion()).append("&install_id=")
                .append(UserInfo.getInstance().getInstallId());

        FormRequest request = new FormRequest.Builder()
                .setUrl(url.toString())
                .setMethod(Request.Method.GET)
                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null meta result is treated as a connectivity problem, separate from a
                        // server status error.
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        if (result == null) {
                            showNetworkError();
                        } else {
                            // Status 0 means success. The data is then decoded into CourseDesc,
                            // and an empty or unparseable payload is reported as a data error.
                            if (result.getStatus() == 0) {
                                String data = ResponseDecoder.getData(response);
                                if (TextUtils.isEmpty(data)) {
                                    showDataError();
                                } else {
                                    CourseDesc courseDesc = JsonHelper.fromJson(data, CourseDesc.class);
                                    if (courseDesc == null) {
                                        showDataError();
                                    } else {
                                        hideLoading();
                                        bindCourseDesc(courseDesc);
                                    }
                                }
                            } else {
                                // For a non-zero status, the server's own message is shown to the
                                // user.
                                hideLoading();
                                ToastUtils2.showLong(result.getMessage());
                            }
                        }
                    }
                })
                .setErrorListener(new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showLong("网络请求错误!");
                        hideLoading();
                    }
                })
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    private void showDataError() {
        ToastUtils2.showLong("获取数据错误!");
        hideLoading();
    }

    private void showNetworkError() {
        ToastUtils2.showLong("请检查网络!");
        hideLoading();
    }

    private void hideLoading() {
        loadingImageView.setVisibility(View.GONE);
    }

    /**
     * A field is written only when it is non-empty, so a missing name or brief leaves the layout's
     * text in place.
     */
    private void bindCourseDesc(CourseDesc desc) {
        if (desc != null) {
            if (!TextUtils.isEmpty(desc.getCourse_name())) {
                courseNameView.setText(desc.getCourse_name());
            }

            if (!TextUtils.isEmpty(desc.getCourse_brief())) {
                courseBriefView.setText(desc.getCourse_brief());
            }
        }
    }
}
