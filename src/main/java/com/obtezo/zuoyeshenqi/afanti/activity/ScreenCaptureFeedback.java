/*
 * Collects feedback text with up to three attached images and posts it to the server as a
 * multipart request. Each image slot is a ScreenCapture view held in previewViews, and the
 * screenCapture field always points at the newest slot. Tapping the empty slot opens the album.
 * onActivityResult scales the chosen picture, saves it as a JPEG in the cache, fills the slot
 * through addImage and records the file in imagePaths. Submitting checks the network, then
 * submitFeedback prunes missing files, validates the type and text and sends the request.
 * SubmitListener reports the outcome, and onDestroy deletes the cached files listed in imagePaths.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.widget.ScreenCapture;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.GenericVolleyListener;
import unnamed.ImageGenerator;
import unnamed.MultipartRequest;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.ToastUtils2;

public class ScreenCaptureFeedback extends BackActionBarActivity {
    private static final String TAG = "ScreenCaptureFeedback";
    private static final String INITIAL_KEY = "initialization";
    private static final String CAPTURE_SUFFIX = "_screen_capture.jpg";

    private Button submitButton;
    private EditText feedbackInput;

    /**
     * Starts at 7, which passes the -1 check in submitFeedback, so feedback can be sent without
     * opening the type dialog; a radio id outside the six known ones sets it to -1 and blocks
     * submission.
     */
    private int feedbackType = 7;
    private Map<String, String> imagePaths;
    /**
     * Read from the "record_id" extra and -1 when absent; only positive ids are sent.
     */
    private int recordId;
    private String feedbackContent;

    private LinearLayout previewContainer;
    private ScreenCapture screenCapture;
    LinearLayout.LayoutParams layoutParams;
    // preview views keyed by image path; the empty slot is keyed by INITIAL_KEY
    private Map<String, View> previewViews;

    private Dialog typeDialog;
    private RadioButton selectedRadio;
    private int checkedRadioId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("反馈");
        recordId = getIntent().getIntExtra("record_id", -1);
        initViews();
        setupListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_screen_capture_feedback;
    }

    private void initViews() {
        feedbackInput = (EditText) findViewById(R.id.et_feedback_content);
        submitButton = (Button) findViewById(R.id.bt_feedback_submit);
        previewContainer = (LinearLayout) findViewById(R.id.ll_pre_image);

        previewViews = new HashMap<>();

        addCaptureView();
    }

    private void setupListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check network
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils2.showShort("请检查网络");
                } else {
                    submitFeedback();
                }
            }
        });

        // imagePaths maps a cache file name to its full path; it is created during onCreate, so it
        // exists before any album result or onDestroy reads it.
        imagePaths = new HashMap<>();
    }

    private void addCaptureView() {
        screenCapture = new ScreenCapture(this);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenCapture.setLayoutParams(layoutParams);
        screenCapture.getScreenCapture().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tagged image counts as filled and its tag is passed on as the image path for
                // the preview screen; an untagged one starts the album picker, whose answer
                // arrives in onActivityResult.
                if (view.getTag() != null) {
                    AppLog.logDebug(TAG, "show preview " + view.getTag());
                    Intent previewIntent = new Intent(ScreenCaptureFeedback.this, QuestionImageActivity.class);
                    previewIntent.putExtra("imageUrl", (String) view.getTag());
                    previewIntent.putExtra("FROM_WHERE", 17);
                    startActivity(previewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    ImageGenerator.pickFromAlbum(ScreenCaptureFeedback.this);
                }
            }
        });
        screenCapture.getDelete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button's tag is the key of its slot. imagePaths keeps the entry, but
                // submitFeedback later drops entries whose file is gone. When no empty slot is
                // left, as after deleting one of three images, a new one is added.
                String key = (String) view.getTag();
                previewContainer.removeView(previewViews.get(key));
                previewViews.remove(key);
                ObtezoUtils.deleteFile(key);
                if (!hasPlaceholder()) {
                    addCaptureView();
                }
            }
        });

        previewContainer.addView(screenCapture);
        previewViews.put(INITIAL_KEY, screenCapture);
    }

    /**
     * Fills the current empty slot and rekeys it from INITIAL_KEY to the file path. A new empty
     * slot is added only while fewer than three slots exist: after the first image there is one
     * slot, so a second is added; after the second there are two, so a third is added; after the
     * third all three are filled and none is added.
     */
    private void addImage(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;

        screenCapture.setImagePath(filePath);

        previewViews.remove(INITIAL_KEY);
        previewViews.put(filePath, screenCapture);

        if (previewViews.size() < 3) {
            addCaptureView();
        }
    }

    private boolean hasPlaceholder() {
        for (String key : previewViews.keySet()) {
            if (TextUtils.equals(INITIAL_KEY, key))
                return true;
        }
        return false;
    }

    /**
     * Builds the dialog each time it opens; checkedRadioId remembers the last choice so it is
     * checked again.
     */
    private void showFeedbackTypeDialog() {
        typeDialog = new Dialog(this);
        typeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        typeDialog.setContentView(R.layout.dialog_feedback_type);
        typeDialog.setCanceledOnTouchOutside(true);

        RadioGroup typeGroup = (RadioGroup) typeDialog.findViewById(R.id.rg_main);
        if (checkedRadioId != -1) {
            selectedRadio = (RadioButton) typeDialog.findViewById(checkedRadioId);
            selectedRadio.setChecked(true);
        }
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // 重写选中改变接口setOnCheckedChangeListener中的方法
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                checkedRadioId = id;
                selectedRadio = (RadioButton) typeDialog.findViewById(id);
                // Radio ids rb_one to rb_six map to types 1 to 6.
                switch (id) {
                    case R.id.rb_one:
                        feedbackType = 1;
                        break;
                    case R.id.rb_two:
                        feedbackType = 2;
                        break;
                    case R.id.rb_three:
                        feedbackType = 3;
                        break;
                    case R.id.rb_four:
                        feedbackType = 4;
                        break;
                    case R.id.rb_five:
                        feedbackType = 5;
                        break;
                    case R.id.rb_six:
                        feedbackType = 6;
                        break;
                    default:
                        feedbackType = -1;
                        break;
                }

                // The dialog closes 100 ms after a choice, through a Handler on the current
                // thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        typeDialog.dismiss();
                    }
                }, 100);
            }
        });

        typeDialog.show();
    }

    /**
     * The progress dialog is shown before anything else, so every early return must dismiss it.
     * Fields go in as record id, image files, the joined names, and then, after validation, type
     * and text.
     */
    private void submitFeedback() {
        feedbackContent = feedbackInput.getText().toString();

        showProgressDialog("提交中...");

        MultipartRequest.Builder builder = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.SERVER_URL + "/image_search/submit_user_feedback/")
                .addDefaultFields()
                .setListeners(new SubmitListener());

        // tutor record id
        if (recordId > 0) {
            builder.addField("tutor_record_id", "" + recordId);
        }

        // file images
        Iterator<Map.Entry<String, String>> iterator = imagePaths.entrySet().iterator();
        // Each file is sent as a part named by its file name; entries whose file no longer exists,
        // such as deleted previews, are removed from imagePaths so they are neither sent nor
        // listed below.
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String path = entry.getValue();
            if (ObtezoUtils.isExistingFile(entry.getValue())) {
                builder.addFile(entry.getKey(), path);
            } else {
                iterator.remove();
            }
        }
        // image names as string
        StringBuilder imageNameBuilder = new StringBuilder();
        // Every name gets a trailing '#', so a.jpg and b.jpg give "a.jpg#b.jpg#"; with no files
        // the field is left out.
        for (String name : imagePaths.keySet()) {
            imageNameBuilder.append(name);
            imageNameBuilder.append("#");
        }
        if (imageNameBuilder.length() > 0) {
            builder.addField("image_names", imageNameBuilder.toString());
        }

        // feedback type
        if (feedbackType == -1) {
            dismissProgress();

            ToastUtils2.showShort("请选择问题类型");
            return;
        }

        if (TextUtils.isEmpty(feedbackContent)) {
            dismissProgress();

            ToastUtils2.showShort("请填写问题描述");
            return;
        }

        builder.addField("feedback_type", "" + feedbackType);

        // feedback
        builder.addField("feedback", feedbackContent);

        Request request = builder.build();
        NetworkManager.getInstance().addRequest(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (Map.Entry<String, String> entry : imagePaths.entrySet()) {
            ObtezoUtils.deleteFile(entry.getValue());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // image picked from the album
            case ImageGenerator.REQUEST_CODE_ALBUM:
                // The name uses whole seconds since the epoch, so two pictures saved within the
                // same second share a name and path.
                String fileName = (System.currentTimeMillis() / 1000) + CAPTURE_SUFFIX;
                File outputFile = ObtezoUtils.getCacheFile(fileName);
                if (null == outputFile) {
                    break;
                }

                try {
                    // Loads the picked image with a 1000 by 1000 size request, writes it to the
                    // cache file as a JPEG and frees the bitmap; the slot is filled and the path
                    // recorded only when a usable bitmap came back.
                    Bitmap bitmap = BitmapUtil.loadBitmapSized(data.getData().toString(), 1000, 1000);
                    if (null != bitmap && !bitmap.isRecycled()) {
                        BitmapUtil.saveBitmapJpeg(bitmap, outputFile.getPath());
                        bitmap.recycle();
                        addImage(outputFile.getPath());
                        imagePaths.put(fileName, outputFile.getPath());
                    }
                } catch (Exception e) {
                    // the image is skipped if it cannot be loaded or saved
                }
            default:
                break;
        }
    }

    /**
     * Both outcomes hide the progress dialog; only success closes the screen, after which
     * onDestroy removes the cached images.
     */
    class SubmitListener extends GenericVolleyListener<String> {
        @Override
        public void onError(VolleyError error) {
            dismissProgress();
            ToastUtils2.showShort("提交失败");
        }

        @Override
        public void onSuccess(String response) {
            dismissProgress();
            ToastUtils2.showShort("提交成功");
            finish();
        }
    }
}
