/*
 * Shows one question picture full screen with pinch zoom, taken from a local file or a network
 * photo, along with an optional voice clip and a button that saves the picture to the gallery.
 * onCreate binds the views first, then readIntentExtras picks the source. A local path goes
 * straight to the view, while a network URL is fetched by the image loader, which shows a
 * thumbnail already in memory before the full photo arrives and writes that photo to the disk
 * cache. Saving later copies that cache file, or encodes the held bitmap, on a worker thread and
 * reports back on the caller's thread. Tapping the picture closes the screen, and onDestroy frees
 * the bitmaps that the memory cache does not hold.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;

import unnamed.AppLog;
import unnamed.AudioPlayManager;
import unnamed.BitmapUtil;
import unnamed.LoadingDialog;
import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.StorageUtils;
import unnamed.StorageUtils2;
import unnamed.ToastUtils2;

/**
 * 查看题目原图(或缩略图).
 * 如果传进来的路径是本地文件，则将路径放入imagePath，如果是网络路径，则放入photoUrl/thumbnailUrl, 然后用imageLoader来加载图片
 * 如果传进来的是from_where的值是SOURCE_HIDE_SAVE，则隐藏存储的按钮
 */
public class QuestionImageActivity extends BackActionBarActivity {
    private static final String TAG = "QuestionImageActivity";
    /**
     * Passed as the FROM_WHERE extra to hide the save button; it takes effect only when a local
     * image path is also given.
     */
    public static final int SOURCE_HIDE_SAVE = 17;
    //本地图片路径
    private String imagePath;
    private String photoUrl;
    private String thumbnailUrl;
    /**
     * Set from the AUDIO extra; when it is null, this class never makes the audio panel visible
     * and never creates a player.
     */
    private AudioManager audioManager;
    private int fromWhere;
    private PhotoView photoView;
    private PhotoViewAttacher photoAttacher;
    private RelativeLayout audioPanel;
    private ImageButton saveButton;
    private ImageButton playButton;
    private TextView currentDurationText;
    private TextView durationText;
    private SeekBar audioProgressBar;
    private AudioPlayManager audioController;
    private LoadingDialog loadingDialog;
    private int statusBarHeight;
    private AudioPlayer audioPlayer;
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_question_image;
    }

    /**
     * Must run before readIntentExtras, which loads into photoView and may hide saveButton. The
     * attacher wraps photoView to add zoom and tap handling.
     */
    private void bindViews(){
        photoView = (PhotoView) findViewById(R.id.ibQuestionOriginImage);
        photoAttacher = new PhotoViewAttacher(photoView);
        audioPanel = (RelativeLayout) findViewById(R.id.audioPannel);
        saveButton = (ImageButton) findViewById(R.id.btnSave);
        playButton = (ImageButton) findViewById(R.id.btPlay);
        currentDurationText = (TextView) findViewById(R.id.currentDuration);
        audioProgressBar = (SeekBar) findViewById(R.id.audioProgressBar);
        durationText = (TextView) findViewById(R.id.duration);
        setStatusBarHoldView(findViewById(R.id.statusbar_question_image));
    }

    /**
     * Creates the dialog lazily. Because hideLoading drops the instance, each show after a hide
     * builds a new dialog.
     */
    private void showLoading(){
        if(loadingDialog == null){
            loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.setMessage("loading...");
        }
        loadingDialog.show();
    }

    private void hideLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("imageUrl");
        thumbnailUrl = intent.getStringExtra("QUESTION_THUMBNAIL_URL");
        photoUrl = intent.getStringExtra("QUESTION_PHOTO_URL");
        audioManager = (AudioManager) intent.getParcelableExtra("AUDIO");
        fromWhere = intent.getIntExtra("FROM_WHERE", 0);

        if (imagePath != null){
            imagePath = "file://" + imagePath;
            loadImageFile(imagePath);

            if(fromWhere == SOURCE_HIDE_SAVE)
                saveButton.setVisibility(View.GONE);
        }
        // The thumbnail URL is used only to look up a preview that is already in memory; the photo
        // URL is the one that gets downloaded.
        if (photoUrl != null){
            loadPhoto(thumbnailUrl, photoUrl);
        }

        statusBarHeight = getStatusBarHeight();
    }

    /**
     * Runs only when a voice clip was passed. It shows the panel and hands the time labels and
     * seek bar to the play manager, which the play button then toggles.
     */
    private void setupAudioPanel(){
        //播放语音
        if (audioManager != null) {
            audioPanel.setVisibility(View.VISIBLE);
            audioController = new AudioPlayManager();
            audioController.bind(audioManager, currentDurationText, audioProgressBar, durationText);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioController.togglePlay();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        hideActionBar();
        bindViews();
        readIntentExtras();

        // Both the plain click and the attacher's tap callback call finish, so a single tap on the
        // picture dismisses the screen.
        if(photoView != null) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (photoAttacher != null) {
            photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    AppLog.logDebug("is tap", "try tap");
                    finish();
                }
            });
            // Returning false leaves the long press unconsumed, so this screen does nothing on it.
            photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        setupAudioPanel();
        if(saveButton != null)
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the local path as the cache key when one was given, otherwise the
                    // network photo URL, which matches the key loadPhoto wrote to the disk cache.
                    // On success the button is disabled so the same picture is not saved twice.
                    saveImage(!TextUtils.isEmpty(imagePath) ? imagePath : photoUrl, photoBitmap, new ImageSaveCallback() {
                        @Override
                        public void onSaveSuccess() {
                            ToastUtils2.showShort("图片保存成功!");
                            saveButton.setEnabled(false);
                        }

                        @Override
                        public void onSaveFailure() {
                            ToastUtils2.showShort("图片保存失败!");
                        }
                    });
                }
            });
    }

    //保存图片回调
    public interface ImageSaveCallback {
        /**
         * When the work runs off-thread, both methods run on the thread that called saveImage,
         * because results are posted through a Handler created there. The no-source failure is
         * reported directly instead.
         */
        public void onSaveSuccess();
        public void onSaveFailure();
    }

    /**
     * Tries two sources in order: first it copies the disk cache file for cacheKey, and if there
     * is none it encodes the in-memory bitmap as JPEG; with neither source it fails at once. The
     * copy and the encode run on a new thread, and the callback is posted through the Handler made
     * here, which binds to the calling thread's looper, so the caller must be a looper thread such
     * as the main thread.
     */
    private void saveImage(String cacheKey, final Bitmap bitmap, final ImageSaveCallback callback) {
        // The timestamp plus a random UUID keeps file names distinct even for two saves within the
        // same second.
        final String fileName = new SimpleDateFormat("yyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + "_" + UUID.randomUUID() + ".jpg";
        File file = BitmapUtil.findDiskCacheFile(cacheKey);

        String saveDestination = StorageUtils.getSaveDirectory();
        // An empty directory means storage is unavailable. This path shows its own toast and never
        // calls the callback.
        if(TextUtils.isEmpty(saveDestination)) {
            ToastUtils2.showShort("存储不可用,保存失败!");
            return;
        }

        final File destFile = new File(saveDestination, fileName);
        final Handler handler = new Handler();
        // The cached file is preferred because copying it keeps the downloaded bytes instead of
        // re-encoding the decoded bitmap.
        if (file != null && file.exists()) {
            final File cachedFile = file;
            new Thread() {
                @Override
                public void run() {
                    if (StorageUtils2.copyFile(cachedFile, destFile)) {
                        // Broadcasts the new file to the media scanner so gallery apps can index
                        // it.
                        scanMediaFile(destFile);
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSaveSuccess();
                                }
                            });
                        }
                    } else {
                        AppLog.logInfo(TAG, "Save image from cache fail!");
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSaveFailure();
                                }
                            });
                        }
                    }
                }
            }.start();
        } else if (bitmap != null && !bitmap.isRecycled()) {
            // A recycled bitmap can no longer be compressed, so it is treated as absent.
            new Thread() {
                @Override
                public void run() {
                    try {
                        BitmapUtil.saveBitmapJpeg(bitmap, destFile.getAbsolutePath());
                        scanMediaFile(destFile);

                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSaveSuccess();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception from encoding or writing, not just an I/O error, counts as
                        // a failure.
                        AppLog.logInfo(TAG, "Save image from bitmap fail!");

                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSaveFailure();
                                }
                            });
                        }
                    }
                }
            }.start();
        } else {
            // Here the callback runs synchronously on the caller's thread, with no Handler post.
            AppLog.logInfo(TAG, "Save image fail because no cache file and bitmap is null or has recycled!");
            if (callback != null) {
                callback.onSaveFailure();
            }
        }
    }

    private void scanMediaFile(File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanIntent);
    }

    /**
     * Fills point with the display size in pixels, using getSize from API 13 on and the older
     * width and height getters before that. The lint warning is suppressed because the version
     * check guards the newer call.
     */
    @SuppressLint("NewApi")
    private void getScreenSize(Point point) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindowManager().getDefaultDisplay().getSize(point);
        } else {
            point.x = getWindowManager().getDefaultDisplay().getWidth();
            point.y = getWindowManager().getDefaultDisplay().getHeight();
        }
    }

    /**
     * Hold the decoded full photo and the cached thumbnail so that they can be saved and then
     * released in onDestroy.
     */
    private Bitmap photoBitmap;
    private Bitmap thumbnailBitmap;
    /**
     * The image loader calls onLoadingStarted, then one of failed, complete or cancelled, and each
     * of those end paths hides the loading dialog. Only the full photo is requested; the thumbnail
     * is never downloaded, only taken from memory if it is already there.
     */
    private void loadPhoto(final String thumbnailImageUrl, final String photoImageUrl)  {
        ImageLoader.getInstance().loadImage(photoImageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                // On a memory cache miss, thumbnailBitmap stays null and the loading dialog
                // appears without a preview.
                thumbnailBitmap = BitmapUtil.getFromMemoryCache(BitmapUtil.findMemoryCacheKey(thumbnailImageUrl, (ImageSize) null));
                if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
                    showBitmap(thumbnailBitmap);
                }
                showLoading();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                hideLoading();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoBitmap = loadedImage;
                // Keeps photoUrl in step with the bitmap, because onDestroy uses this URL to ask
                // whether the bitmap is in the memory cache.
                photoUrl = photoImageUrl;
                if (photoBitmap != null && !photoBitmap.isRecycled()) {
                    showBitmap(photoBitmap);
                    try {
                        // Writing to the disk cache under the photo URL is what lets saveImage
                        // copy the file instead of re-encoding; if this write fails, saving falls
                        // back to the bitmap.
                        BitmapUtil.saveToDiskCache(photoImageUrl, photoBitmap);
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                hideLoading();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                hideLoading();
            }
        });
    }

    /**
     * update makes the attacher recompute its zoom state for the drawable that was just set.
     */
    private void loadImageFile(String imgUrl){
        BitmapUtil.displayImageCached(photoView, imgUrl, true);
        photoAttacher.update();
    }

    /**
     * Skipping update would leave the old zoom state applied to the new image.
     */
    private void showBitmap(Bitmap bitmap) {
        if (photoView != null && photoAttacher != null) {
            photoView.setImageBitmap(bitmap);
            photoAttacher.update();
        }
    }

    @Override
    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the system has no such dimension, so the height falls back
        // to 0 pixels.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result =  getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Consuming the menu key keeps the base class from handling it on this screen.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving a paused window; a later load opens a
        // new one.
        super.onPause();
        hideLoading();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Detaches the zoom and tap handling from the view.
        photoAttacher.cleanup();
        photoAttacher = null;

        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        //如果当前图片在内存缓存中，则不主动释放
        if (photoBitmap != null) {
            // Each bitmap is checked by its own URL, photoUrl for the full image and thumbnailUrl
            // for the preview. The field is cleared in both cases, so the activity keeps no
            // reference.
            if (!BitmapUtil.isInMemoryCache(photoUrl)) {
                photoBitmap.recycle();
            }
            photoBitmap = null;
        }

        if (thumbnailBitmap != null) {
            if (!BitmapUtil.isInMemoryCache(thumbnailUrl)) {
                thumbnailBitmap.recycle();
            }
            thumbnailBitmap = null;
        }
    }
}
