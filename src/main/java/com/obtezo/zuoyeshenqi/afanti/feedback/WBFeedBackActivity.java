/*
 * Collects either general feedback or a refund request, chosen by the integer "type" extra, and
 * posts it as a multipart request with up to three attached images. In feedback mode a row of
 * image slots lets the user pick pictures from the album. Each picked picture is downscaled, saved
 * as a JPEG in the cache, recorded in imagePaths and shown in the current slot, and a new empty
 * slot is appended while fewer than three entries exist. Submitting validates the text and phone
 * fields and sends the fields plus the files that still exist. On success it hands the same type
 * to ResultActivity and closes, and cached images are deleted when the activity is destroyed.
 */
package com.obtezo.zuoyeshenqi.afanti.feedback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.widget.ScreenCapture;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.ImageGenerator;
import unnamed.ImageLoadHelper;
import unnamed.MultipartRequest;
import unnamed.NetworkManager;
import unnamed.ResponseListener;
import unnamed.ToastUtil;

/**
 * Description: activity for handling user feedback and returns
 */
public class WBFeedBackActivity extends BackActionBarActivity {
    /**
     * These values travel as the "type" extra to this activity and to ResultActivity, and are sent
     * to the server as feedback_type.
     */
    public static final int TYPE_FEEDBACK = 10;
    public static final int TYPE_RETURNS = 11;

    /**
     * Appended to the capture time in seconds to name each cached image.
     */
    private static final String SCREEN_CAPTURE_SUFFIX = "_screen_capture.jpg";
    /**
     * Key under which the empty placeholder slot is kept in imageViews. Being a map key, it can
     * appear at most once.
     */
    private static final String INIT_TAG = "initialization";

    private TextView titleText;
    private TextView rightButton;
    private TextView contentTitleText;
    private EditText contentEdit;
    private RatingBar teacherScoreBar;
    private RatingBar headerTeacherScoreBar;
    private EditText telephoneEdit;
    private LinearLayout imageContainer;

    private LinearLayout.LayoutParams imageLayoutParams;

    /**
     * The newest slot. addImage fills this one, so it must be the placeholder when an album result
     * arrives.
     */
    private ScreenCapture screenCapture;
    private int feedbackType;
    /**
     * Maps each cached image file name to its full path. The names are sent as image_names, the
     * paths are uploaded as files, and every path still recorded is deleted in onDestroy.
     */
    private Map<String, String> imagePaths = new HashMap<>();

    /**
     * Slot views keyed by image path, or by INIT_TAG for the empty slot. Its size decides whether
     * another slot is added, which caps the row at three.
     */
    private Map<String, View> imageViews = new HashMap<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wb_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_wb_feedback));

        titleText = (TextView) findViewById(R.id.tv_title);
        rightButton = (TextView) findViewById(R.id.actionbar_right_btn);
        contentTitleText = (TextView) findViewById(R.id.feedback_content_title);
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        teacherScoreBar = (RatingBar) findViewById(R.id.teacher_score);
        headerTeacherScoreBar = (RatingBar) findViewById(R.id.header_teacher_score);
        telephoneEdit = (EditText) findViewById(R.id.feedback_telephone);
        imageContainer = (LinearLayout) findViewById(R.id.upload_img);

        // Without the extra the screen opens in feedback mode.
        feedbackType = getIntent().getIntExtra("type", TYPE_FEEDBACK);

        if (feedbackType == TYPE_FEEDBACK) {
            titleText.setText("意见反馈");
            rightButton.setVisibility(View.VISIBLE);
            contentTitleText.setText("投诉与反馈");
            contentEdit.setHint("您的反馈帮助我们成长...");
            imageContainer.setVisibility(View.VISIBLE);
            // Only feedback mode gets image slots. In refund mode imagePaths stays empty, so no
            // files are attached.
            addCaptureView();
        } else if (feedbackType == TYPE_RETURNS) {
            titleText.setText("申请退费");
            rightButton.setVisibility(View.GONE);
            contentTitleText.setText("申请退费原因");
            contentEdit.setHint("请简述您的退费原因");
            imageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * handle the returns button click
     */
    public void onClickReturns(View v) {
        // Opens a second instance of this activity in refund mode on top of the current one.
        Intent intent = new Intent(WBFeedBackActivity.this, WBFeedBackActivity.class);
        intent.putExtra("type", TYPE_RETURNS);
        startActivity(intent);
    }

    /**
     * handle the back button click
     */
    public void onClickBack(View v) {
        finish();
    }

    /**
     * handle the submit button click
     */
    public void onClickSubmit(View v) {
        if (validateInput()) {
            String feedback = contentEdit.getText().toString().trim();
            String phoneNum = telephoneEdit.getText().toString().trim();
            // Ratings are truncated to whole stars, so 3.5 is sent as 3.
            int teacherScore = (int) teacherScoreBar.getRating();
            int headerTeacherScore = (int) headerTeacherScoreBar.getRating();

            showProgressDialog("正在提交...");

            MultipartRequest.Builder builder = new MultipartRequest.Builder()
                    .setUrl(ObtezoUtils.API_HOST + "/api/submit_user_feedback/")
                    .addDefaultFields()
                    .setListeners(new FeedbackSubmitCallback());

            builder.addField("feedback_type", String.valueOf(feedbackType));
            builder.addField("feedback", feedback);
            builder.addField("contact_info", phoneNum);
            builder.addField("teacher_score", String.valueOf(teacherScore));
            builder.addField("header_teacher_score", String.valueOf(headerTeacherScore));

            // An explicit iterator lets entries whose file has vanished be removed during the loop
            // without a ConcurrentModificationException. Removing them also keeps image_names in
            // step with the attached files.
            Iterator<Map.Entry<String,String>> iter = imagePaths.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String filePath = entry.getValue();
                if (ObtezoUtils.isExistingFile(entry.getValue())) {
                    builder.addFile(entry.getKey(), filePath);
                } else {
                    iter.remove();
                }
            }

            // Names are joined with a trailing '#': keys a.jpg and b.jpg give "a.jpg#b.jpg#".
            // HashMap gives no fixed order, and with no images the field is left out.
            StringBuilder sb = new StringBuilder();
            Set<String> keys = imagePaths.keySet();
            for (String imageName : keys) {
                sb.append(imageName);
                sb.append("#");
            }
            if (sb.length() > 0) {
                builder.addField("image_names", sb.toString());
            }

            // The request runs asynchronously. FeedbackSubmitCallback closes the progress dialog
            // on either outcome.
            NetworkManager.getInstance().addRequest(builder.build());
        }
    }

    /**
     * Check the input is valid.
     *
     * @return true if the input is valid, or false.
     */
    private boolean validateInput() {
        // Checks run in order (content, then phone presence, then phone format) and stop at the
        // first failure. Only the empty cases move focus to the field.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
            ToastUtil.showShort("请填写内容");
            contentEdit.requestFocus();
            return false;
        }

        String phoneNumber = telephoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showShort("请填写手机号");
            telephoneEdit.requestFocus();
            return false;
        } else if (!ObtezoUtils.isValidPhone(phoneNumber)) {
            ToastUtil.showShort("请输入正确格式手机号");
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10 with RESULT_OK is handled; a cancelled pick leaves the slots
        // unchanged.
        if (resultCode != RESULT_OK || requestCode != 10) {
            return;
        }
        // The name uses whole seconds, so 12345678 ms gives "12345_screen_capture.jpg".
        String fileName = System.currentTimeMillis() / 1000 + SCREEN_CAPTURE_SUFFIX;
        File file = ObtezoUtils.getCacheFile(fileName);
        if (file == null) {
            return;
        }
        try {
            // The picked image is loaded bounded to 1000 by 1000 and written as JPEG. The bitmap
            // is then recycled, because only the file is needed afterwards.
            Bitmap bitmap = ImageLoadHelper.loadBitmapSized(data.getData().toString(), 1000, 1000);
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            ImageLoadHelper.saveBitmapJpeg(bitmap, file.getPath());
            bitmap.recycle();

            // The slot is updated before the path is recorded. If any step above throws, neither
            // happens and the exception is dropped.
            addImage(file.getPath());
            imagePaths.put(fileName, file.getPath());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every cached image still recorded, whether or not it was submitted.
        for (Map.Entry<String, String> entry : imagePaths.entrySet()) {
            ObtezoUtils.deleteFile(entry.getValue());
        }
    }

    /**
     * Add a ScreenCapture class instance to the image layout.
     */
    private void addCaptureView() {
        screenCapture = new ScreenCapture(this);
        imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        screenCapture.setLayoutParams(imageLayoutParams);
        // A tagged image view opens its tag as imageUrl in QuestionImageActivity. An untagged one
        // starts the album picker, whose result comes back through onActivityResult.
        screenCapture.getScreenCapture().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {
                    Intent intent = new Intent(WBFeedBackActivity.this, QuestionImageActivity.class);
                    intent.putExtra("imageUrl", (String) view.getTag());
                    intent.putExtra("FROM_WHERE", 17);
                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    ImageGenerator.pickFromAlbum(WBFeedBackActivity.this);
                }
            }
        });
        screenCapture.getDelete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button's tag serves both as the imageViews key and as the file path
                // to delete. A new placeholder is added only if none is left, so deleting from a
                // full row of three restores an empty slot.
                String tag = (String) view.getTag();
                imageContainer.removeView(imageViews.get(tag));
                imageViews.remove(tag);
                ObtezoUtils.deleteFile(tag);
                if (!hasPlaceholder()) {
                    addCaptureView();
                }
            }
        });
        imageContainer.addView(screenCapture);
        imageViews.put(INIT_TAG, screenCapture);
    }

    /**
     * A linear scan over the keys, equivalent to asking whether INIT_TAG is present.
     */
    private boolean hasPlaceholder() {
        Set<String> tags = imageViews.keySet();
        for (String tag : tags) {
            if (TextUtils.equals(INIT_TAG, tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Add the screen capture image path.
     *
     * @param imagePath file path of the recently catch image.
     */
    private void addImage(String imagePath) {
        // Example: with one filled slot plus the placeholder, a new image turns the placeholder
        // entry into its path key, leaving two entries, so another placeholder is added. After the
        // third image the map holds three entries and no placeholder follows.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        screenCapture.setImagePath(imagePath);
        imageViews.remove(INIT_TAG);
        imageViews.put(imagePath, screenCapture);
        if (imageViews.size() < 3) {
            addCaptureView();
        }
    }

    /**
     * callback for feedback submit
     */
    class FeedbackSubmitCallback extends ResponseListener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure the form stays open with its input, so the user can submit again.
            dismissProgress();
            ToastUtil.showShort("提交失败");
        }

        @Override
        public void onResponse(String response) {
            // Success opens ResultActivity with the same type and finishes this screen, so Back
            // does not return to the filled form.
            dismissProgress();
            Intent intent = new Intent(WBFeedBackActivity.this, ResultActivity.class);
            intent.putExtra("type", feedbackType);
            startActivity(intent);
            finish();
        }
    }
}
