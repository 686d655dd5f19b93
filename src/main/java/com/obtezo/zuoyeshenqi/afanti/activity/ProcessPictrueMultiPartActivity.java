/*
 * Lets the user mark up to three regions on a photo, question (slot 0), answer (1) and summary
 * (2), each with a colored crop box, then crops every marked region and returns the saved paths
 * and sizes as the activity result. The int array ids is the shared state: entry i is -1 while
 * slot i is empty. It is seeded from the intent, set by checkbox clicks, cleared by
 * onCropBoxRemoved, and read by SaveAndFinishListener. canAdd from the intent decides which
 * checkboxes are enabled. The image comes from a file path, or from bytes handed over through
 * BitmapUtil when no path is given.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.edmodo.cropper.CropImageView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.CropBox;
import unnamed.IntArrayUtils;
import unnamed.OnCropBoxRemovedListener;
import unnamed.ToastUtils2;

public class ProcessPictrueMultiPartActivity extends BackActionBarActivity implements CheckBox.OnClickListener, OnCropBoxRemovedListener {
    private static final String TAG = "ProcessPictrueMultiPartActivity";

    private CropImageView cropImageView;
    private ImageButton rotateButton;
    private ImageButton uploadButton;

    private CheckBox summaryCheck;

    private CheckBox questionCheck;
    private CheckBox answerCheck;

    /**
     * Opaque ARGB colors for the question, answer and summary boxes.
     */
    private int questionColor = 0xFF64B5F6;
    private int answerColor = 0xFFFDD835;
    private int summaryColor = 0xFF6AD88D;

    /**
     * Overwritten for each cropped region during saving, so it ends up holding the last region's
     * path.
     */
    private String compressedPath;
    private String imagePath;
    private byte[] imageBytes;

    /**
     * One entry per slot; the slot is empty when its entry is -1.
     */
    private int[] ids;
    private boolean[] canAdd; //是否允许增加新的上传图像

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        imagePath = getIntent().getStringExtra("PATH");
        // The bytes are taken and the holder is cleared at once, so BitmapUtil no longer keeps the
        // array.
        imageBytes = BitmapUtil.getImageBytes();
        BitmapUtil.setImageBytes(null);
        ids = getIntent().getIntArrayExtra("ID");
        canAdd = getIntent().getBooleanArrayExtra("CAN");
        AppLog.logDebug(TAG, "parsedPath is " + imagePath + ", ids is " + ids);

        cropImageView  = (CropImageView) findViewById(R.id.ivProcessPicture);
        uploadButton   = (ImageButton) findViewById(R.id.imbUploadProcessPicture);
        rotateButton   = (ImageButton) findViewById(R.id.imbRotateProcessPicture);
        questionCheck = (CheckBox) findViewById(R.id.btnProcessPicAddQuestion);
        answerCheck = (CheckBox) findViewById(R.id.btnProcessPicAddAnswer);
        summaryCheck = (CheckBox) findViewById(R.id.btnProcessPicAddSummary);

        questionCheck.setOnClickListener(this);
        answerCheck.setOnClickListener(this);
        summaryCheck.setOnClickListener(this);
        // Checkbox states mirror ids; canAdd is indexed 0 to 2, so the intent must supply at least
        // three entries.
        questionCheck.setChecked(hasMaterialAt(0));
        answerCheck.setChecked(hasMaterialAt(1));
        summaryCheck.setChecked(hasMaterialAt(2));
        questionCheck.setEnabled(canAdd[0]);
        answerCheck.setEnabled(canAdd[1]);
        summaryCheck.setEnabled(canAdd[2]);

        initCropBoxes();
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });
        uploadButton.setOnClickListener(new SaveAndFinishListener());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_process_multi_picture;
    }

    private boolean hasMaterialAt(int index) {
        // Guards the range and a null ids, then treats -1 as an empty slot.
        return index >= 0 && index < 3 && ids != null && ids[index] != -1;
    }

    private void initCropBoxes() {
        Bitmap bitmap = loadBitmap();
        if (bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
        } else {
            ToastUtils2.showLong("打开图片失败");
        }
        cropImageView.setOnRemoveCroper(this);

        // Counts the non-empty entries; filledSlot ends up as the value of the last one.
        int filledCount = 0;
        int filledSlot = -1;
        for (int id : ids) {
            if (id != -1) {
                filledCount ++;
                filledSlot = id;
            }
        }
        AppLog.logInfo(TAG, "addNum:" + filledCount + ", whichAdd:" + filledSlot);
        // A preset box is placed only when exactly one slot is filled; it uses the same
        // slot-specific values as onClick, so the box looks the same whether preloaded or added.
        if (filledCount == 1) {
            CropBox box;
            switch (filledSlot) {
                case 1:
                    box = new CropBox(1, answerColor, 0.1f, 0.4f, 0.1f, 0.35f);
                    break;
                case 2:
                    box = new CropBox(2, summaryColor, 0.1f, 0.7f, 0.1f, 0.05f);
                    break;
                case 0:
                default:
                    // Any other value, 0 included, falls back to the question box.
                    box = new CropBox(0, questionColor, 0.1f, 0.1f, 0.1f, 0.65f);
            }
            cropImageView.resetCropBoxes(box);
        }
    }

    private Bitmap loadBitmap() {
        Bitmap bitmap  = null;
        if (imagePath != null) {
            if(imagePath.endsWith("_sc.jpg")){
                imagePath = "file://" + imagePath;
            }
            bitmap = BitmapUtil.loadBitmapForDisplay(imagePath);
        } else if (imageBytes != null) {
            Bitmap originalBitmap = BitmapUtil.decodeBytes(imageBytes);
            int metadataDegree = getIntent().getIntExtra("ORIENTATION", 0);
            ImageSize targetSize = new ImageSize(BitmapUtil.DEFAULT_WIDTH, BitmapUtil.DEFAULT_HEIGHT);
            // Scales the decoded bytes to the default size and rotates them by the ORIENTATION
            // extra plus 90, modulo 360. For example, 270 becomes 0 and 90 becomes 180.
            bitmap = BitmapUtil.transformBitmap(originalBitmap, targetSize, (metadataDegree + 90) % 360, true);
        }
        return bitmap;
    }

    private void onBeforeFinish() {

    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;

        String msg[] = getResources().getStringArray(R.array.update_new_favorite_error_msg_if_pics_too_many);
        // Maps the clicked checkbox to its slot; any other view falls back to slot 0.
        int i = (checkBox == questionCheck) ? 0 :
                ( (checkBox == answerCheck) ? 1 :
                        ( (checkBox == summaryCheck) ? 2 : 0 ));
        // For a slot that may not take a new image, the message at the same index of the string
        // array is shown instead.
        if ( ! canAdd[i]) {
            ToastUtils2.showLong(msg[i]);
        } else {
            // isChecked reports the state after the click toggled it: checked adds this slot's
            // box, unchecked removes it.
            if (checkBox.isChecked()) {
                CropBox cropBox = null;
                if (checkBox == questionCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_add_que, this);

                    AppLog.logDebug(TAG, "add question");
                    // Stores the slot index. SaveAndFinishListener passes this value to
                    // cropImageView.getCroppedImage.
                    ids[0] = 0;
                    cropBox = new CropBox(0, questionColor, 0.1f, 0.1f, 0.1f, 0.65f);
                } else if (checkBox == answerCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_add_ans, this);

                    AppLog.logDebug(TAG, "add answer");
                    ids[1] = 1;
                    cropBox = new CropBox(1, answerColor, 0.1f, 0.4f, 0.1f, 0.35f);
                } else if (checkBox == summaryCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_add_sum, this);

                    AppLog.logDebug(TAG, "add sumart");
                    ids[2] = 2;
                    cropBox = new CropBox(2, summaryColor, 0.1f, 0.7f, 0.1f, 0.05f);
                }
                cropImageView.addCropBox(cropBox);
                checkBox.setChecked(true);
            } else {
                if (checkBox == questionCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_rm_que, this);

                    AppLog.logDebug(TAG, "remove question");
                    cropImageView.removeCropBox(0);
                } else if (checkBox == answerCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_rm_ans, this);

                    AppLog.logDebug(TAG, "remove answer");
                    cropImageView.removeCropBox(1);
                } else if (checkBox == summaryCheck) {
                    Analytics.startPageByResId(R.string.umeng1_process_pic_notebook_rm_sum, this);

                    AppLog.logDebug(TAG, "remove sumart");
                    cropImageView.removeCropBox(2);
                }
                checkBox.setChecked(false);
            }
        }
    }

    @Override
    public void onCropBoxRemoved(int type) {
        if (type >= 0 && type < ids.length) {
            ids[type] = -1;
        }
    }

    /**
     * Walks ids in order and builds three parallel arrays, one entry per ids entry: path, width
     * and height, or "" and -1 for an empty slot. For example, ids {0,-1,2} gives paths [p0,"",p2]
     * and widths [w0,-1,w2].
     */
    class SaveAndFinishListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Integer> widths = new ArrayList<>();
            ArrayList<Integer> heights = new ArrayList<>();
            for (int id : ids) {
                if (id != -1) {
                    // Each box is cropped by the value stored in its ids entry.
                    Bitmap subBitmap = cropImageView.getCroppedImage(id);
                    compressedPath = ObtezoUtils.createCropImagePath();
                    // If saving fails, the error is only logged; the path is still returned, and
                    // the bitmap is cached in memory under that path.
                    try {
                        BitmapUtil.saveBitmapScaled(subBitmap, compressedPath, 1000);
                        BitmapUtil.deleteScaledFile(imagePath);
                    } catch (Exception e) {
                        AppLog.logVerbose(ProcessPictrueMultiPartActivity.class.getSimpleName(), "Save bitmap " + compressedPath + " ERROR " + e);
                    }
                    widths.add(subBitmap.getWidth());
                    heights.add(subBitmap.getHeight());
                    BitmapUtil.cacheBitmapInMemory(compressedPath, subBitmap);
                    list.add(compressedPath);
                } else {
                    list.add("");
                    widths.add(-1);
                    heights.add(-1);
                }
            }

            onBeforeFinish();

            Intent intent = new Intent();
            // The caller reads the result under the keys COMPRESSED_PATH, WIDTHS and HEIGHTS, with
            // results aligned by slot index.
            intent.putExtra("COMPRESSED_PATH", list.toArray(new String[list.size()]));
            intent.putExtra("WIDTHS", IntArrayUtils.toPrimitiveArray(widths.toArray(new Integer[widths.size()])));
            intent.putExtra("HEIGHTS", IntArrayUtils.toPrimitiveArray(heights.toArray(new Integer[widths.size()])));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
