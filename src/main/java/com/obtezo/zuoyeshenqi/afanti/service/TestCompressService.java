/*
 * Runs a batch test: reads items from get50recognize.ids, then for each item in order loads its
 * image, re-saves it to a _cropped.jpg file under the cache directory, uploads it and records a
 * result id in output.ids under the external directory. Each upload runs on a CropUploadThread
 * that stores the response in uploadResponse and posts to the handler; the handler writes the
 * result, advances currentIndex and starts the next item, so only one upload is active at a time.
 * The service stops itself once currentIndex passes the last item.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import unnamed.ConnectionManager;
import unnamed.ResponseDecoder;
import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.StorageUtils;
import unnamed.AppPreferences;

/**
 * used to test quality of compression by comparing recognition id before & after
 */
public class TestCompressService extends Service {
    private static final String TAG = "TestCompressService";
    private static final int MSG_UPLOAD_OK = 0x87;
    private static final int MSG_UPLOAD_FAIL = 0x89;

    /**
     * Built from a line of the form "<searchId> <imageUri>", for example "123 file:///sdcard/a.jpg"
     * (the image is read through UIL, which needs a URI). A non-numeric first field throws.
     * loadTestItems catches it, which stops loading but keeps the items read so far.
     */
    class TestItem {
        int seqNo;
        int searchId;
        String imagePath;

        public TestItem(String line) {
            String[] sub = line.split(" ");
            searchId = Integer.parseInt(sub[0]);
            imagePath = sub[1];
        }
    }

    private ArrayList<TestItem> testItems;

    /**
     * Set by each CropUploadThread's constructor and read in its run; uploads run one at a time,
     * so it stays matched to the active thread.
     */
    private String croppedPath;
    /**
     * Index of the item being uploaded, and also the line index writeResultId writes at.
     */
    private int currentIndex;

    private String uploadResponse; // 这里用来在获取图片搜索上传图片的结果返回

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUploads(intent);
        /* return START_STICKY 说明是Sticky Service */
        return Service.START_STICKY;
    }

    private void startUploads(Intent intent) {
        // Each start command resets to the first item and reloads the list, so a repeated start
        // reruns the whole batch.
        currentIndex = 0;
        loadTestItems();
        uploadItem(currentIndex);
        AppLog.logDebug(TAG, "TestCompressService started");
    }

    // 读入文件到内存
    private void loadTestItems() {
        try {
            // Only lines still holding a space after trimming become items; others are skipped. A
            // null path leaves the list empty, and uploadItem then stops the service at once.
            testItems = new ArrayList<TestItem>();
            String filePath = StorageUtils.getFilePath("get50recognize.ids");
            if (filePath != null) {
                File itemsFile = new File(filePath);
                BufferedReader reader = new BufferedReader(new FileReader(itemsFile));
                String line = reader.readLine();
                while (line != null) {
                    if (line.trim().contains(" ")) {
                        TestItem item = new TestItem(line);
                        testItems.add(item);
                        AppLog.logDebug(TAG, "adding data id is " + item.searchId);
                    }
                    line = reader.readLine();
                }
                reader.close();
            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "initing test data error: " + e.toString());
        }
    }

    private void uploadItem(int index) {
        // An index equal to the list size means every item is done.
        if(testItems != null && testItems.size() > index) {
            new CropUploadThread(testItems.get(index).imagePath).start();
        } else {
            AppLog.logDebug(TAG, "exiting, index is " + index);
            stopSelf();
        }
    }

    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case MSG_UPLOAD_OK:
                    // Sent when the upload returned null; the result id written is -1.
                    AppLog.logDebug(TAG, "Uploading succeed, index is " + currentIndex);
                    writeResultId(currentIndex, -1L);
                    ++currentIndex;
                    uploadItem(currentIndex);
                    break;

                case MSG_UPLOAD_FAIL:
                    AppLog.logDebug(TAG, "Uploading failed, index is " + currentIndex);
                    // For a non-null response, status 0 writes the image_search_id from element 1,
                    // e.g. 5678; any other status is written as the id itself.
                    int status = ResponseDecoder.getStatusAt(uploadResponse, 0, "status");
                    if(status == 0) {
                        long newSearchId = ResponseDecoder.getLongAt(uploadResponse, 1, "image_search_id");
                        writeResultId(currentIndex, newSearchId);
                    } else {
                        writeResultId(currentIndex, status);
                    }
                    ++currentIndex;
                    uploadItem(currentIndex);
                    break;
            }
        }
    };

    class CropUploadThread extends Thread {
        private String imagePath;

        public CropUploadThread(String path) {
            imagePath = path;
            // The name is the cache directory, the current millis and _cropped.jpg, e.g.
            // <cache>/123_cropped.jpg; it goes into the outer field, which the next constructed
            // thread overwrites.
            croppedPath = StorageUtils.getCacheDir(getApplicationContext()) + File.separator + System.currentTimeMillis() + "_cropped.jpg";
        }

        @Override
        public void run() {
            Bitmap image = null;
            try {
                image = BitmapUtil.loadBitmapFromUri(imagePath);
                if (image != null && !image.isRecycled()) {
                    BitmapUtil.saveBitmap(image, croppedPath);
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "Openning url: " + e.toString());
            } finally {
                // Recycled in finally whenever it was loaded, even if saving failed.
                if (image != null) {
                    image.recycle();
                }
            }

            ConnectionManager manager = ConnectionManager.getInstance();
            {
                AppLog.logDebug(TAG, "UPLOADING QUESTION");
                Question question = new Question();
                question.setTitle(croppedPath);
                String userId = AppPreferences.getInstance().getString(
                        "INSTALL_ID", null);
                // The millis part of the file name goes in as the search id through
                // extractSearchId. The response is stored before the message is posted, so the
                // handler reads this thread's result.
                uploadResponse = manager.uploadQuestionImage(question.getTitle(), userId, "2.1.0", "asdasdg12498", extractSearchId(question.getTitle()), "description");
                AppLog.logError(TAG, "" + uploadResponse);
                if (uploadResponse == null) {
                    handler.sendEmptyMessage(MSG_UPLOAD_OK);
                } else {
                    handler.sendEmptyMessage(MSG_UPLOAD_FAIL);
                }
            }
        }
    }

    // Writes the new id followed by the original line of the data file into the output file, at the given line
    private void writeResultId(int index, long newId) {
        // Both files are opened read-write, which creates output.ids if absent. Skipping index
        // lines in each lands on the item's line: for index 2 and id 987, two lines are skipped in
        // both and "987 " plus the source's third line are written at that spot in the output.
        // Items finish in order, so earlier output lines already exist.
        RandomAccessFile oriFile = null, newFile = null;
        try {
            String filePath = StorageUtils.getFilePath("get50recognize.ids");
            if (filePath != null) {
                File oriFileObj = new File(filePath);
                File newFileObj = new File(StorageUtils.getExternalDir(getApplicationContext()) + "/output.ids");
                oriFile = new RandomAccessFile(oriFileObj, "rw");
                newFile = new RandomAccessFile(newFileObj, "rw");

                AppLog.logDebug(TAG, "Writing " + newId + " into file");

                //定位到源文件第一行
                oriFile.seek(0);
                newFile.seek(0);
                //定位到对应行的开始
                for (int i = 0; i < index; ++i) {
                    newFile.readLine();
                    oriFile.readLine();
                }
                newFile.write((newId + " ").getBytes());
                String originalLine = oriFile.readLine();
                newFile.write((originalLine + "\n").getBytes());
            }
        } catch (Exception e) {
            // Errors are printed and ignored; the handler still moves on to the next item.
            e.printStackTrace();
        } finally {
            if (oriFile != null) {
                try {
                    oriFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (newFile != null) {
                try {
                    newFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the text between the last '/' and the last '_', e.g. /cache/123_cropped.jpg gives
     * 123; a path lacking either character gives null.
     */
    private String extractSearchId(String filePath) {
        if(filePath == null) {
            AppLog.logVerbose(TAG, "cropped name is null");
            return null;
        } else if(filePath.contains("_") && filePath.contains("/")) {
            return filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("_"));
        } else {
            return null;
        }
    }
}
