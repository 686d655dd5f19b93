/*
 * Collects photos of wrong answers together with a grade and a subject, submits them, and opens
 * the returned report page. Photos come back from CameraActivity through onActivityResult into
 * UploadImgAdapter, which backs a grid whose footer holds the grade and subject rows. Tapping a
 * row shows a shared wheel overlay with one of two wheels. Confirming the grade wheel rebuilds the
 * subject list, so the grade must be chosen before the subject. On submit the form is validated,
 * the texts are mapped to codes through EducationLabels and sent with the adapter's JSON, and a
 * returned report URL resets the form and opens DiagnosisStatisticsActivity.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.contrarywind.view.WheelView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.UploadImgPojo;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.widget.GridViewWithHeaderAndFooter;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.UploadImgAdapter;
import unnamed.EducationLabels;
import unnamed.Dialogs;
import unnamed.PayResponseUtils;
import unnamed.ApiResponse;
import unnamed.ResponseListener;
import unnamed.WBNetWorkManager;
import unnamed.ToastUtil;
import unnamed.WheelDataSource;

public class DiagnosisActivity extends BackActionBarActivity {

    /**
     * Both views are inflated with no parent and added to the grid as its header and footer; the
     * footer holds the grade and subject rows.
     */
    private View headerView;
    private View footerView;

    private GridViewWithHeaderAndFooter gridView;
    private UploadImgAdapter uploadImgAdapter;

    private LinearLayout selectGradeLayout;
    private LinearLayout selectSubjectLayout;
    private ImageButton gradeArrow;
    private ImageButton subjectArrow;
    private RelativeLayout wheelviewLayout;
    private TextView gradesValue;
    private TextView subjectsValue;
    private WheelView gradeWheelview;
    private WheelView subjectWheelview;
    /**
     * gradeNames is filled once from resources. subjectNames is replaced on each confirmed grade
     * and is null when the grade index falls outside 1..12.
     */
    private List<String> gradeNames;
    private List<String> subjectNames;

    private Dialogs.SubmitDialog submitDialog;

    /**
     * Header and footer are added to the grid before setAdapter. The footer's rows are looked up
     * through footerView, while the wheels and their overlay come from the activity layout.
     */
    private void initViews() {
        LayoutInflater headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = headerInflater.inflate(R.layout.diagnosis_header, null);
        footerView = headerInflater.inflate(R.layout.diagnosis_footer, null);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.diagnosis_upload_imgs);
        gridView.addHeaderView(headerView);
        gridView.addFooterView(footerView);

        uploadImgAdapter = new UploadImgAdapter(this, new ArrayList<UploadImgPojo>());
        uploadImgAdapter.setListener(new UploadImgAdapter.OnUploadClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(DiagnosisActivity.this, CameraActivity.class);
                // requestCode is the field holding 1000, which onActivityResult matches before it
                // accepts the returned image.
                intent.putExtra("FROM_WHERE", 18);
                intent.putExtra("IS_AUDIO_SUPPORTED", true);
                startActivityForResult(intent, requestCode);
            }
        });
        gridView.setAdapter(uploadImgAdapter);

        gradesValue = (TextView) footerView.findViewById(R.id.grade_selected_value);
        subjectsValue = (TextView) footerView.findViewById(R.id.subject_selected_value);

        gradeArrow = (ImageButton) footerView.findViewById(R.id.grade_arrow);
        subjectArrow = (ImageButton) footerView.findViewById(R.id.subject_arrow);

        selectGradeLayout = (LinearLayout) footerView.findViewById(R.id.select_grade);
        selectSubjectLayout = (LinearLayout) footerView.findViewById(R.id.select_subject);
        selectGradeLayout.setOnClickListener(gradeClickListener);
        selectSubjectLayout.setOnClickListener(subjectClickListener);

        wheelviewLayout = (RelativeLayout) findViewById(R.id.diagnosis_select_layout);
        gradeWheelview = (WheelView) findViewById(R.id.grade_wheelview);
        gradeWheelview.setCyclic(false);
        subjectWheelview = (WheelView) findViewById(R.id.subject_wheelview);
        subjectWheelview.setCyclic(false);

        // A tap on the overlay itself closes it like Cancel, clearing both arrows without applying
        // the wheel's choice.
        wheelviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wheelviewLayout.setVisibility(View.GONE);

                gradeArrow.setSelected(false);
                subjectArrow.setSelected(false);
            }
        });

        submitDialog = new Dialogs.SubmitDialog(this);
    }

    private View.OnClickListener gradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the grade wheel is shown; the arrow selection marks which row the open overlay
            // belongs to.
            gradeArrow.setSelected(true);
            subjectArrow.setSelected(false);

            wheelviewLayout.setVisibility(View.VISIBLE);
            gradeWheelview.setVisibility(View.VISIBLE);
            subjectWheelview.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener subjectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The subject list depends on the grade, so the subject wheel opens only after a grade
            // is set; an empty or blank grade shows a toast instead.
            String grade = gradesValue.getText().toString().trim();
            if (TextUtils.isEmpty(grade)) {
                ToastUtil.showShort("请选择年级");
            } else {
                gradeArrow.setSelected(false);
                subjectArrow.setSelected(true);

                wheelviewLayout.setVisibility(View.VISIBLE);
                gradeWheelview.setVisibility(View.GONE);
                subjectWheelview.setVisibility(View.VISIBLE);
            }
        }
    };

    public void onClickGotoHistory(View view) {
        Intent intent = new Intent(this, DiagnosisHistoryActivity.class);
        startActivity(intent);
    }


    private void loadGradeList() {
        gradeNames = Arrays.asList(getResources().getStringArray(R.array.diagnosis_grade_array));
        gradeWheelview.setAdapter(new WheelAdapter(gradeNames));
    }

    /**
     * Read-only WheelDataSource over a string list. Its items are the strings themselves, and
     * getItemPosition reports 0 for any object.
     */
    class WheelAdapter implements WheelDataSource {
        private List<String> mStringList;

        public WheelAdapter(List<String> list) {
            mStringList = list;
        }

        @Override
        public int getItemCount() {
            return mStringList.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemText(i);
        }

        @Override
        public int getItemPosition(Object o) {
            return 0;
        }

        public String getItemText(int i) {
            return mStringList.get(i);
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_diagnosis;
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_diagnosis));

        initViews();
        // initViews must run first because loadGradeList sets the adapter on gradeWheelview.
        loadGradeList();
    }

    /**
     * Request code shared by the camera launch and the result check in onActivityResult.
     */
    private final int requestCode = 1000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the presence of data and the request code decide whether the result is read.
        if (null != data && requestCode == this.requestCode) {
            String path = data.getStringExtra("COMPRESSED_PATH");
            String recordId = data.getStringExtra("IMAGE_ID");
            // A result needs a non-empty COMPRESSED_PATH. IMAGE_ID is rejected only when it is an
            // empty string, so a null id still adds the image.
            if (!TextUtils.isEmpty(path) && !"".equalsIgnoreCase(recordId)) {
                UploadImgPojo imgPojo = new UploadImgPojo();
                imgPojo.setLocalPath(path);
                imgPojo.setImgId(recordId);
                uploadImgAdapter.addImage(imgPojo);
            }
        }
    }

    public void onClickSubmit(View view) {
        if (validateForm()) {
            // The progress dialog is shown once here and dismissed at the start of both callbacks.
            if (!submitDialog.isShowing()) {
                submitDialog.show();
            }
            String gradeString = gradesValue.getText().toString().trim();
            String subjectString = subjectsValue.getText().toString().trim();
            // The grade and subject texts come from the wheel arrays and are converted to codes by
            // EducationLabels; the adapter's JSON carries the images.
            int godeCode = EducationLabels.getGradeCode(gradeString);
            int subjectCode = EducationLabels.getSubjectCode(subjectString);
            String imagesJson = uploadImgAdapter.toJson();

            WBNetWorkManager.getInstance().submitMistakeReport(2, godeCode, subjectCode, imagesJson, new ResponseListener<String>() {
                @Override
                public void onSuccess(String result) {
                    if (submitDialog.isShowing()) {
                        submitDialog.dismiss();
                    }

                    // An empty body, unparsable meta, a non-zero status or a missing report_url
                    // each end with a toast, and a JSONException is only printed. Only status 0
                    // with a report_url resets the form and opens the report.
                    if (TextUtils.isEmpty(result)) {
                        ToastUtil.showShort("服务器端错误!");
                    } else {
                        ApiResponse apiResponse = PayResponseUtils.parseMeta(result);
                        if (apiResponse == null) {
                            ToastUtil.showLong("请检查网络!");
                        } else {
                            if (apiResponse.getStatus() == 0) {
                                String data = PayResponseUtils.getData(result);
                                try {
                                    JSONObject object = new JSONObject(data);
                                    String reportUrl = object.optString("report_url");
                                    if (TextUtils.isEmpty(reportUrl)) {
                                        ToastUtil.showShort("未生成报告！");
                                    } else {
                                        // The form is reset before leaving, so returning to this
                                        // screen starts empty.
                                        resetForm();
                                        Intent intent = new Intent(DiagnosisActivity.this, DiagnosisStatisticsActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("TARGET_URL", reportUrl);
                                        bundle.putBoolean("HAS_FILTER", false);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtil.showShort(apiResponse.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (submitDialog.isShowing()) {
                        submitDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Clears both selections, moves both wheels to their first item and replaces the image list
     * with an empty one.
     */
    private void resetForm() {
        gradesValue.setText("");
        subjectsValue.setText("");
        gradeWheelview.setCurrentItem(0);
        subjectWheelview.setCurrentItem(0);
        uploadImgAdapter.setImages(new ArrayList<UploadImgPojo>());
    }

    public void onClickBack(View view) {
        confirmExit();
    }

    /**
     * Checks images, then grade, then subject, and toasts the first gap. Images count as present
     * only when the adapter reports more than one item, so a count of 0 or 1 fails.
     */
    private boolean validateForm() {
        boolean valid = false;
        int count = uploadImgAdapter.getCount();
        if (count <= 1) {
            ToastUtil.showShort("请上传错题图片");
        } else {
            String gradeString = gradesValue.getText().toString().trim();
            String subjectString = subjectsValue.getText().toString().trim();
            if (TextUtils.isEmpty(gradeString)) {
                ToastUtil.showShort("请选择年级");
            } else if (TextUtils.isEmpty(subjectString)) {
                ToastUtil.showShort("请选择学科");
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Uses the same count rule as validateForm: with 1 item or fewer the screen finishes at once.
     * Otherwise BackDialog asks, and only its onSubmit finishes the screen.
     */
    private void confirmExit() {
        int count = uploadImgAdapter.getCount();
        if (count <= 1) {
            finish();
        } else {
            final Dialogs.BackDialog dialog = new Dialogs.BackDialog(this);
            dialog.setListener(new Dialogs.BackDialog.BackDialogListener() {
                @Override
                public void onSubmit() {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super and returns false, leaving the exit to confirmExit;
        // other keys get the default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void onClickWheelViewCancel(View view) {
        hideWheels();
    }

    private void hideWheels() {
        wheelviewLayout.setVisibility(View.GONE);

        gradeArrow.setSelected(false);
        subjectArrow.setSelected(false);
    }

    /**
     * The visible wheel decides what is confirmed: the grade wheel sets the grade and rebuilds the
     * subjects, and the subject wheel sets the subject. The overlay is hidden afterwards in both
     * cases.
     */
    public void onClickWheelViewSubmit(View view) {
        if (gradeWheelview.getVisibility() == View.VISIBLE) {
            int index = gradeWheelview.getCurrentItem();
            updateSubjectOptions(index);
        } else if (subjectWheelview.getVisibility() == View.VISIBLE) {
            int index = subjectWheelview.getCurrentItem();
            selectSubject(index);
        }
        hideWheels();
    }


    /**
     * Maps the grade wheel index to a subject array: 1 to 6 use array0, 7 and 8 use array1, 9 to
     * 12 use array2, and anything else leaves subjectNames null. For example, index 8 picks
     * array1, and a subject already chosen stays only if array1 contains it; otherwise it is
     * cleared. With a list, the subject wheel is set to the kept subject or to 0 before the new
     * adapter is attached. With null, the subject wheel keeps its previous adapter.
     */
    private void updateSubjectOptions(int index) {
        gradesValue.setText(gradeNames.get(index));
        if (index >= 1 && index < 7) {
            subjectNames = Arrays.asList(getResources().getStringArray(R.array.diagnosis_subject_array0));
        } else if (index >= 7 && index < 9) {
            subjectNames = Arrays.asList(getResources().getStringArray(R.array.diagnosis_subject_array1));
        } else if (index >= 9 && index <= 12) {
            subjectNames = Arrays.asList(getResources().getStringArray(R.array.diagnosis_subject_array2));
        } else {
            subjectNames = null;
        }
        String subject = subjectsValue.getText().toString().trim();
        if (null == subjectNames || subjectNames.indexOf(subject) == -1) {
            //if current subject does not belong to new grade, clear subjects.
            subjectsValue.setText("");
        }
        if (null != subjectNames) {
            int idx = subjectNames.indexOf(subject);
            subjectWheelview.setCurrentItem(idx == -1 ? 0 : idx);
            subjectWheelview.setAdapter(new WheelAdapter(subjectNames));
        }
    }

    private void selectSubject(int index) {
        // Without a subject list the choice is ignored; the index must be within the range of
        // subjectNames.
        if (null != subjectNames) {
            subjectsValue.setText(subjectNames.get(index));
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
            ;
        else if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) ;
    }

    public void onClickHeader(View view) {
        // Opens the page at ObtezoUtils.ROOT plus this path in BrowserNewActivity.
        openUrl(ObtezoUtils.ROOT + "/web/fudao/m/appOptimised/error-inspect-auth.html");
    }

    /**
     * Passes the url as TARGET_URL in the extras bundle.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(this, BrowserNewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("TARGET_URL", url);
        intent.putExtras(extras);
        startActivity(intent);
    }


}
