/*
 * Lets the user build or edit a favorite with three parts (question, answer and summary), each
 * holding up to three images and a description, and then submits it. onCreate takes the Collection
 * from saved state, from the intent when FROMSHOW is set, or creates a new one. initViews then
 * splits it into the parallel imageGroups and descriptions lists (index 0 question, 1 answer, 2
 * summary) and gives those same list objects to the adapter. An image is added in three steps:
 * canAdd records the target group, an album result under request 10 is saved to pendingImagePath,
 * and ProcessPictrueMultiPartActivity returns compressed paths that addCompressedImages appends.
 * The right action-bar item validates the input, fills the collection and hands everything to
 * FavoriteUploader, which reports back through SubmitHandler.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.FavoriteUploader;
import unnamed.GradePickerDialog;
import unnamed.NewFavoriteAdapter;
import unnamed.ToastUtils2;

public class AddNewFavoriteActivity extends BackActionBarActivity
        implements NewFavoriteAdapter.Callback {

    private Context context;
    private ExpandableListView listView;
    private NewFavoriteAdapter adapter;

    /**
     * Three image lists indexed 0 question, 1 answer and 2 summary. The same objects go to the
     * adapter and to FavoriteUploader, so after initViews they must be changed in place, not
     * replaced.
     */
    private ArrayList<ArrayList<UploadableImage>> imageGroups;
    /**
     * Descriptions in the same 0..2 order as imageGroups. validateInput calls trim on entries 0
     * and 1, so those entries must not be null.
     */
    private ArrayList<String> descriptions;
    /**
     * Group index last passed to canAdd. makeSlotIds uses it to mark which slot a processed album
     * image belongs to.
     */
    private int selectedGroup;
    /**
     * Path reported by the adapter's onNoteAdded. An album result is written here as a JPEG before
     * processing, and the path survives recreation under POST_IMAGE_PATH.
     */
    private String pendingImagePath;
    private Collection collection;

    /**
     * Request code for results from ProcessPictrueMultiPartActivity; it is kept apart from request
     * 10, which carries the album pick.
     */
    private static int pictureRequestCode = 196;
    private static String TAG = "AddNewFavoriteActivity";
    private ProgressDialog uploadProgressDialog;
    private AddNewFavoriteActivity.SubmitCallback submitCallback;
    /**
     * True when FROMSHOW is set. The collection then comes from the intent, and a successful
     * submit returns it as the result instead of opening the show screen.
     */
    private boolean fromShow = false;
    /**
     * Set once the grade picker has been shown, either automatically or by a tap, so that
     * onWindowFocusChanged does not pop it again. It is saved as hasShowFilterView.
     */
    private boolean filterShown;
    private GradePickerDialog gradePicker;
    private TextView gradeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("添加收藏");
        setActionBarRightText("添加");
        context = this;

        uploadProgressDialog = new ProgressDialog(context);
        uploadProgressDialog.setTitle("正在提交");
        uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadProgressDialog.setCanceledOnTouchOutside(false);

        fromShow = getIntent().getBooleanExtra("FROMSHOW", false);
        // Saved state is checked first, so the edits that storeEdits copied in onSaveInstanceState
        // win over the intent's original collection after recreation.
        if (savedInstanceState != null) {
            collection = (Collection) savedInstanceState.get("COLLECTION");
        } else if (fromShow) {
            collection = getIntent().getParcelableExtra("COLLECTION");
        } else {
            collection = new Collection();
        }
        // initViews must run before initGradePicker, because the picker setup writes to gradeView,
        // which initViews looks up.
        submitCallback = new SubmitHandler();
        initViews();

        initGradePicker();
    }

    /**
     * Copies the three image lists and descriptions into the question, answer and summary parts,
     * creating any null part, then stamps the upload metadata. createTime is kept if already
     * positive and otherwise set to now; updateTime and editTime become now; source is set to 1
     * and status to 0; localVersion grows by one, so version 2 is sent as 3. It is called only
     * from onActionBarRightItemClick after validation.
     */
    private void fillCollection() {
        if (collection.getQuestionPart() == null) {
            Collection.Part questionPart = new Collection.Part();
            questionPart.setImages(imageGroups.get(0).toArray(
                    new UploadableImage[imageGroups.get(0).size()]));
            collection.setQuestionPart(questionPart);
        } else {
            collection.getQuestionPart().setImages(imageGroups.get(0).toArray(
                    new UploadableImage[imageGroups.get(0).size()]));
        }
        if (collection.getAnswerPart() == null) {
            Collection.Part answerPart = new Collection.Part();
            answerPart.setImages(
                    imageGroups.get(1).toArray(new UploadableImage[imageGroups.get(1).size()]));
            collection.setAnswerPart(answerPart);
        } else {
            collection.getAnswerPart().setImages(imageGroups.get(1).toArray(
                    new UploadableImage[imageGroups.get(1).size()]));
        }
        if (collection.getSummaryPart() == null) {
            Collection.Part summaryPart = new Collection.Part();
            summaryPart.setImages(imageGroups.get(2).toArray(
                    new UploadableImage[imageGroups.get(2).size()]));
            collection.setSummaryPart(summaryPart);
        } else {
            collection.getSummaryPart().setImages(imageGroups.get(2).toArray(
                    new UploadableImage[imageGroups.get(2).size()]));

        }
        // Descriptions are set after the three branches, because only at this point is every part
        // sure to be non-null.
        collection.getQuestionPart().setDescription(descriptions.get(0));
        collection.getAnswerPart().setDescription(descriptions.get(1));
        collection.getSummaryPart().setDescription(descriptions.get(2));

        long timeStamp = System.currentTimeMillis();
        collection.setUser(UserInfo.getInstance());
        collection.setSource(1);
        // A collection that already has a positive createTime keeps it; a new Collection with
        // createTime 0 gets timeStamp.
        collection.setCreateTime(collection.getCreateTime() > 0 ? collection.getCreateTime() : timeStamp);
        collection.setUpdateTime(timeStamp);
        collection.setEditTime(timeStamp);
        collection.setStatus(0);
        collection.setLocalVersion(collection.getLocalVersion() + 1);
    }

    private void initGradePicker() {
        gradePicker = new GradePickerDialog(this);
        // A note offers the grade and subject names its list (CollectionAdapter) accepts.
        gradePicker.setGradeOptions(getResources().getStringArray(R.array.personality_grades_array),
                getResources().getStringArray(R.array.new_favorite_list_filter_subject_array));
        gradePicker.setCancelable(false);
        // A selection writes grade and subject into the collection, which are the two fields
        // validateInput requires, and shows them in gradeView.
        gradePicker.setOnGradeSelectedListener(
                new GradePickerDialog.OnGradeSelectedListener() {
                    @Override
                    public void onGradeSelected(String grade,
                                                String subject) {
                        collection.setGrade(grade);
                        collection.setSubject(subject);
                        gradeView.setText(grade + " " + subject);
                        gradeView.setTextColor(0xFF44B066);
                    }
                });
        // When editing an existing collection, its values are preselected and shown. The text
        // color changes only on an actual selection.
        if (fromShow && collection != null) {
            gradePicker.setGrade(collection.getGrade());
            gradePicker.setSubject(collection.getSubject());
            gradeView.setText(collection.getGrade() + " " + collection.getSubject());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only while filterShown is false and no subject is set. filterShown is restored from
        // saved state, so the picker does not reappear after recreation or after the user has
        // already opened it by tapping gradeView.
        if (hasFocus) {
            if (!filterShown) {
                if (collection == null || collection.getSubject() == null) {
                    AppLog.logDebug(TAG, "tvaddGrade suspected");
                    gradePicker.show(gradeView);
                    filterShown = true;
                }
            }
        }
    }

    private void initViews() {
        gradeView = (TextView) findViewById(
                R.id.tvNewFavoriteAddGrage);
        listView = (ExpandableListView) findViewById(R.id.lvNewFavoriteEdit);
        listView.setItemsCanFocus(true);
        gradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterShown = true;
                gradePicker.show(view);
            }
        });
        // A collection that has a question part, or one opened with FROMSHOW, is split back into
        // lists. Otherwise three empty groups and three empty descriptions are made, which keeps
        // indices 0..2 valid for canAdd, validateInput and fillCollection.
        if ((collection != null) && (fromShow || collection.getQuestionPart() != null)) {
            imageGroups = Collection.getImagesFromCollection(collection);
            descriptions = Collection.getDescriptionFromCollection(collection);
        } else {


            imageGroups = new ArrayList<>();
            descriptions = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                imageGroups.add(new ArrayList<UploadableImage>());
                descriptions.add("");
            }
        }
        // onNoteAdded is overridden to remember the target path before the result arrives in
        // onActivityResult. The activity is also passed as the adapter's Callback for canAdd and
        // onChildClick.
        adapter = new NewFavoriteAdapter(this, this, imageGroups, descriptions) {
            @Override
            public void onNoteAdded(String path) {
                pendingImagePath = path;
            }
        };
        listView.setAdapter(adapter);
        // Every group is expanded, so all three parts are visible without tapping their headers.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Records selectedGroup even when it refuses, and logs an analytics page for groups 0..2. It
     * refuses once the group already holds 3 images and shows the message at that group's index in
     * the string array; for example, group 1 with 3 images shows errorInfoArray[1] and returns
     * false.
     */
    @Override
    public boolean canAdd(int position) {

        this.selectedGroup = position;
        switch (selectedGroup) {
            case 0:
                Analytics.startPageByResId(R.string.umeng1_add_note_pic_que, this);
                break;
            case 1:
                Analytics.startPageByResId(R.string.umeng1_add_note_pic_ans, this);
                break;
            case 2:
                Analytics.startPageByResId(R.string.umeng1_add_note_pic_sum, this);
                break;
            default:
                break;
        }
        if (imageGroups.get(selectedGroup).size() >= 3) {
            //提示可拍3张照片 不需要添加多的
            String errorInfo = "照片太多啦";
            String[] errorInfoArray = getResources().getStringArray(
                    R.array.update_new_favorite_error_msg_if_pics_too_many);
            switch (selectedGroup) {
                case 0:
                case 1:
                case 2:
                    errorInfo = errorInfoArray[selectedGroup];
                    break;
            }
            ToastUtils2.showLong(errorInfo);
            return false;
        }
        return true;
    }

    @Override
    public void onChildClick(int groupPosition, int childPosition) {
        try {
            imageGroups.get(groupPosition).remove(childPosition);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logDebug("MyNewFavoriteActivity", "error, e");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("POST_IMAGE_PATH", pendingImagePath);
        // storeEdits runs before putParcelable, so the saved collection holds the current
        // unsubmitted images and descriptions without changing times or versions. onCreate reads
        // it back from COLLECTION.
        storeEdits();
        outState.putParcelable("COLLECTION", collection);
        outState.putBoolean("hasShowFilterView", filterShown);
    }

    /**
     * Copies the current image groups and descriptions into the collection parts, creating any
     * missing part, without touching times or versions.
     */
    private void storeEdits() {
        if (collection.getQuestionPart() == null) {
            collection.setQuestionPart(new Collection.Part());
        }
        if (collection.getAnswerPart() == null) {
            collection.setAnswerPart(new Collection.Part());
        }
        if (collection.getSummaryPart() == null) {
            collection.setSummaryPart(new Collection.Part());
        }
        Collection.Part[] parts = new Collection.Part[]{collection.getQuestionPart(),
                collection.getAnswerPart(), collection.getSummaryPart()};
        for (int i = 0; i < 3; i++) {
            parts[i].setImages(imageGroups.get(i).toArray(
                    new UploadableImage[imageGroups.get(i).size()]));
            parts[i].setDescription(descriptions.get(i));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the two values that onCreate does not read; filterShown is back in place before
        // the next focus change checks it.
        pendingImagePath = savedInstanceState.getString("POST_IMAGE_PATH");
        filterShown = savedInstanceState.getBoolean("hasShowFilterView");
    }

    @Override
    protected void onStop() {
        // If an upload is still running, its progress dialog is dismissed once the activity stops
        // being visible.
        if (uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_new_favorite;
    }

    @Override
    protected void onActionBarRightItemClick() {
        AppLog.logDebug("AddNewFavoriteActivity", "确认添加。。。。");
        Analytics.startPageByResId(R.string.umeng1_add_note_submit, this);
        // fillCollection runs only after validation passes, so timestamps and localVersion change
        // only on a real submit attempt.
        if (validateInput()) {
            fillCollection();
            new FavoriteUploader(imageGroups, descriptions, collection, uploadProgressDialog, submitCallback)
                    .startUpload();
        }
    }

    /**
     * Builds the slot ID array for the processing screen: every entry is -1 except the chosen
     * slot, which holds its own index. Slot 1 gives {-1, 1, -1}, and an out-of-range slot gives
     * {-1, -1, -1}.
     */
    private int[] makeSlotIds(int slot) {
        int[] slotIds = new int[]{-1, -1, -1};
        if (slot >= 0 && slot < 3) {
            slotIds[slot] = slot;
        }
        return slotIds;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug(TAG,
                "onActivityResult: requestCode " + requestCode + " resultCode " + resultCode + " " +
                        "data " + data);

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request 10 delivers an image Uri in data. The image is loaded with 1000 by 1000 size
        // limits, saved as a JPEG to pendingImagePath, recycled, and then sent with slot IDs and
        // per-group capacity flags for processing. Without a pendingImagePath the result is
        // dropped.
        if (requestCode == 10) {
            if (pendingImagePath != null) {
                try {
                    Bitmap selected = BitmapUtil.loadBitmapSized(data.getData().toString(), 1000, 1000);
                    if (selected != null && !selected.isRecycled()) {
                        BitmapUtil.saveBitmapJpeg(selected, pendingImagePath);
                        selected.recycle();
                    }
                    startActivityForResult(new Intent(context, ProcessPictrueMultiPartActivity.class)
                            .putExtra("PATH", pendingImagePath)
                            .putExtra("ID", makeSlotIds(selectedGroup))
                            .putExtra("CAN", getCanAddFlags()), pictureRequestCode);
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "processing bitmap from album");
                }

            }
            return;
        }

        // The processing screen returns compressed paths, widths and heights as arrays aligned
        // with the three groups.
        if (requestCode == pictureRequestCode) {
            String[] paths = data.getStringArrayExtra("COMPRESSED_PATH");
            int[] pWidth = data.getIntArrayExtra("WIDTHS");
            int[] pHeight = data.getIntArrayExtra("HEIGHTS");
            AppLog.logDebug(TAG, "retuen's path:" + paths);
            addCompressedImages(paths, pWidth, pHeight);
        }
    }

    /**
     * True for each group that still holds fewer than 3 images; for example, sizes {3, 0, 2} give
     * {false, true, true}.
     */
    private boolean[] getCanAddFlags() {
        boolean[] canAddFlags = new boolean[3];
        for (int i = 0; i < canAddFlags.length; i++) {
            canAddFlags[i] = imageGroups.get(i).size() < 3;
        }
        return canAddFlags;
    }

    /**
     * Expects at least three entries in each array, aligned with the groups. An empty path marks a
     * slot with no new image and is skipped.
     */
    private void addCompressedImages(String[] paths, int[] pWidth, int[] pHeight) {
        for (int i = 0; i < 3; i++) {
            if (!paths[i].equals("")) {
                UploadableImage uploadableImage = new UploadableImage();
                uploadableImage.setClientImageName(paths[i]);
                uploadableImage.setImageWidth(pWidth[i]);
                uploadableImage.setImageHeight(pHeight[i]);
                imageGroups.get(i).add(uploadableImage);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A grade and subject are required, and the question and answer parts each need an image or
     * non-blank text; the summary, index 2, may be empty. For example, no answer images with the
     * description "  " fails with the answer message.
     */
    private boolean validateInput() {

        if (collection.getGrade() == null || collection.getSubject() == null) {
            ToastUtils2.showLong("请选择年级学科");
            return false;
        }
        if (imageGroups.get(0).size() == 0 && descriptions.get(0).trim().equals("")) {
            ToastUtils2.showLong("请添加题目照片或文字");
            return false;
        }
        if (imageGroups.get(1).size() == 0 && descriptions.get(1).trim().equals("")) {
            ToastUtils2.showLong("请添加答案照片或文字");
            return false;
        }
        return true;
    }

    /**
     * Joins the URLs of the given images, separated by '#'.
     */
    public static String joinImageUrls(List<UploadableImage> imageUrlList) {
        // For URLs a and b the result is "a#b"; the trailing '#' is removed, and an empty list
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (UploadableImage imageUrl : imageUrlList) {
            sb.append(imageUrl.getUrl());
            sb.append('#');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Given to FavoriteUploader, which reports the outcome of an upload through it.
     */
    public interface SubmitCallback {
        public void onSubmitFailed();

        public void onSubmitSuccess(Collection collection);
    }

    /**
     * Inner, non-static class, so it can reach fromShow, context and the activity's result and
     * finish methods.
     */
    class SubmitHandler implements AddNewFavoriteActivity.SubmitCallback {
        private SubmitHandler() {
        }

        @Override
        public void onSubmitSuccess(Collection collection) {
            ToastUtils2.showLong("提交成功");
            Analytics.startPageByResId(R.string.umeng1_add_note_submit_success,
                    AddNewFavoriteActivity.this);
            // With FROMSHOW, the saved collection goes back to the caller as the result; otherwise
            // ShowNewFavoriteActivity is opened with it. In both cases this screen finishes.
            if (fromShow) {
                Intent intent = new Intent();
                intent.putExtra("COLLECTION", collection);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent(context, ShowNewFavoriteActivity.class);
                intent.putExtra("COLLECTION", collection);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onSubmitFailed() {
            ToastUtils2.showLong("提交失败");
        }
    }


}
