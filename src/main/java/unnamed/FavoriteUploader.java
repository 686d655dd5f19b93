/*
 * Uploads a three-part note and then submits it. Each part is a list of images with one
 * description. The constructor flags every image that already holds a URL and counts the rest.
 * startUpload shows the progress dialog, marks the collection as in progress, then starts a worker
 * thread that sends each unflagged image. Each good image reply lowers pendingImages, and the
 * reply that brings it to zero submits the note; with nothing pending, the thread submits at once.
 * Every outcome is persisted through the status reporter and passed to the dialog and the submit
 * callback.
 */
package unnamed;

import android.app.ProgressDialog;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AddNewFavoriteActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteUploader {
    private ArrayList<ArrayList<UploadableImage>> imageGroups;
    private ArrayList<String> descriptions;
    private Collection collection;
    private AddNewFavoriteActivity.SubmitCallback callback;
    private CollectionUploadCallback statusReporter;
    /**
     * Same shape as imageGroups: one flag per image, true when the image already had a URL at
     * construction.
     */
    private ArrayList<ArrayList<Boolean>> imageUploaded;
    private String installId;
    private String signSalt;
    private String appVersion;
    /**
     * Counts the images without a URL at construction, that is the images uploadAll still has to
     * send, not failures of any request.
     */
    private int failedCount;
    /**
     * Starts at 1 for the note itself, then grows by one per image, so it is the dialog's maximum.
     */
    private int totalCount;
    /**
     * Set in uploadAll and lowered only by successful image replies, from Volley callback threads.
     */
    private int pendingImages;
    private ProgressDialog progressDialog;

    /**
     * Result strings passed to onCollectionUploaded; only SUCCESS_TAG gives status 2.
     */
    private static String SUCCESS_TAG = "SUCCESS";
    private static String PIC_ERROR_TAG = "ERROR_WHILE_UPLOAD_PIC";
    private static String FAVORITE_ERROR_TAG = "ERROR_WHILE_UPLOAD_A_FAVORITE";
    private static String UNKNOWN_ERROR_TAG = "UNKNOW_ERROR";

    /**
     * Persists the collection through CollectionSynchronizer after each step: status 1 before
     * upload, 2 after a successful submit, 3 after any other result. uploadImage sends nothing; it
     * only returns the URL the image already holds, which initUploadFlags uses to tell sent images
     * from unsent ones.
     */
    static class UploadStatusReporter implements CollectionUploadCallback {
        private UploadStatusReporter() {}

        @Override
        public String uploadImage(UploadableImage image) {
            AppLog.logDebug("testAddAFavorite", "to uploadableImage:" + image.getClientImageName());
            return image.getUrl();
        }

        @Override
        public void onImageUploaded(UploadableImage image, int imageGroup, Collection collection, boolean result) {
            AppLog.logDebug("testAddAFavorite", "afterUpload a image, url:" + image.getUrl() + ", thumbURL:" + image.getThumbnailUrl() + ", res:" + result);
            CollectionSynchronizer.getInstance().saveCollection(collection);
        }

        @Override
        public void onCollectionChanged(Collection collection) {
            AppLog.logDebug("testAddAFavorite", "before uploadaFavoriete");
            collection.setStatus(1);
            CollectionSynchronizer.getInstance().saveCollection(collection);
        }

        @Override
        public void onCollectionUploaded(Collection collection, String result) {
            AppLog.logDebug("testAddAFavorite", "after Uploaded a favorite, result:" + result);
            if (result.equals(SUCCESS_TAG)) {
                collection.setStatus(2);
            } else {
                collection.setStatus(3);
            }
            CollectionSynchronizer.getInstance().saveCollection(collection);
        }

    }

    /**
     * Order matters here. statusReporter must exist before initUploadFlags, which calls its
     * uploadImage, and checkImageGroups must run before anything reads imageGroups. progressDialog
     * may be null; each use of it checks.
     */
    public FavoriteUploader(ArrayList<ArrayList<UploadableImage>> images, ArrayList<String> descriptions, Collection collection, ProgressDialog progressDialog, AddNewFavoriteActivity.SubmitCallback callback) {
        this.imageGroups = images;
        this.checkImageGroups();
        this.descriptions = descriptions;
        this.collection = collection;
        this.callback = callback;
        this.statusReporter = new UploadStatusReporter();
        this.loadParams();
        this.initUploadFlags();
        this.progressDialog = progressDialog;
    }

    private void checkImageGroups() {
        // submitFavorite reads groups 0, 1 and 2, so exactly three lists are needed, though a list
        // may be empty.
        if (this.imageGroups == null || this.imageGroups.size() != 3) {
            throw new IllegalArgumentException("images不能为空,且其长度必须为3");
        }
    }

    private void loadParams() {
        // installId is null when the preference is unset. These three values feed Code for every
        // request this class signs.
        this.installId = AppPreferences.getInstance().getString("INSTALL_ID", null);
        this.signSalt = "a";
        this.appVersion = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
    }

    private void initUploadFlags() {
        this.failedCount = 0;
        // Example: groups holding 2, 1 and 0 images, one of them without a URL, give totalCount 4
        // and failedCount 1.
        this.totalCount = 1;
        this.imageUploaded = new ArrayList(this.imageGroups.size());
        Iterator groupIterator = this.imageGroups.iterator();
        ArrayList<Boolean> flags;
        while (groupIterator.hasNext()) {
            ArrayList<UploadableImage> imageArray = (ArrayList) groupIterator.next();
            flags = new ArrayList<>(imageArray.size());
            Iterator imageIterator = imageArray.iterator();

            while (imageIterator.hasNext()) {
                UploadableImage image = (UploadableImage) imageIterator.next();
                String url = this.statusReporter.uploadImage(image);
                // Both null and an empty string count as not yet uploaded.
                if (url != null && !url.equals("")) {
                    flags.add(true);
                } else {
                    flags.add(false);
                    ++this.failedCount;
                }
                ++this.totalCount;
            }

            this.imageUploaded.add(flags);
        }

    }

    public void startUpload() {
        this.prepareUpload();
        this.uploadAll();
    }

    /**
     * The dialog starts at the number of images that already have URLs: with the example above,
     * max 4 and progress 4 - 1 - 1 = 2. Each later success adds one step.
     */
    protected void prepareUpload() {
        if (this.progressDialog != null) {
            progressDialog.show();
            this.progressDialog.setMax(this.totalCount);
            this.progressDialog.setProgress(this.totalCount - this.failedCount - 1);
        }

        // Sets status 1 and saves before any network call is made.
        this.statusReporter.onCollectionChanged(this.collection);
    }

    /**
     * values is either an error tag or "id#create#update# #status" from parseFavoriteId. An error
     * tag gives status 3, dismisses the dialog and calls onSubmitFailed. The success path fills in
     * the server fields and calls onSubmitSuccess. A parse exception only reports
     * UNKNOWN_ERROR_TAG to the reporter, and neither callback method runs.
     */
    protected void handleFavoriteResult(String values) {
        try {
            if (values.equals(PIC_ERROR_TAG) || values.equals(FAVORITE_ERROR_TAG)) {
                this.statusReporter.onCollectionUploaded(this.collection, values);
                this.updateProgress(false);
                this.callback.onSubmitFailed();
                return;
            }

            // Example: "42#100#200# #1" gives id 42, create time 100000 ms and update time 200000
            // ms. Index 3 is the single-space placeholder, and the status at index 4 still has to
            // parse as an int or the catch runs.
            String[] arrays = values.split("#");
            long collectionId = Long.<Long>valueOf(arrays[0]).longValue();
            int createTime = Integer.<Integer>valueOf(arrays[1]).intValue();
            int updateTime = Integer.<Integer>valueOf(arrays[2]).intValue();
            arrays[3].trim();
            int status = Integer.<Integer>valueOf(arrays[4]).intValue();
            this.collection.setUser(UserInfo.getInstance());
            this.collection.setCollectionId(collectionId);
            // Seconds are cast to long before multiplying by 1000, so large timestamps cannot
            // overflow int.
            this.collection.setServerCreateTime((long) createTime * 1000L);
            this.collection.setServerUpdateTime((long) updateTime * 1000L);
            this.collection.setLocalVersion(0);
            this.statusReporter.onCollectionUploaded(this.collection, SUCCESS_TAG);
            this.updateProgress(true);
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            this.callback.onSubmitSuccess(this.collection);
        } catch (Exception e) {
            this.statusReporter.onCollectionUploaded(this.collection, UNKNOWN_ERROR_TAG);
        }

    }

    /**
     * A success adds one step only while the dialog shows; a failure dismisses the dialog instead
     * of advancing it.
     */
    private void updateProgress(boolean success) {
        if (success) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.incrementProgressBy(1);
            }
        } else if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }

    /**
     * picKey has the form "group#index#url#thumb". A failed image arrives as buildPicKey(i, j, " #
     * "), for example "0#2# # ", which splits into four parts whose last two trim to empty and so
     * count as a failure. The indices are parsed outside the try.
     */
    protected void handlePicResult(String picKey) {
        AppLog.logDebug("UploadNewFavorite", "Values " + picKey);
        String[] values = picKey.split("#");
        int indexLevelOne = Integer.valueOf(values[0]).intValue();
        int indexLevelTwo = Integer.valueOf(values[1]).intValue();
        // The indices come from PicUploadCallback, so they match the image the reply belongs to.
        UploadableImage image = this.imageGroups.get(indexLevelOne).get(indexLevelTwo);

        try {
            if (values[2].trim().equals("") || values[3].trim().equals("")) {
                this.statusReporter.onImageUploaded(image, indexLevelOne, this.collection, false);
                this.updateProgress(false);
                return;
            }

            // A success key such as "0#1#url#thumb" reaches this line, and the collection is saved
            // with the image marked uploaded.
            this.statusReporter.onImageUploaded(image, indexLevelOne, this.collection, true);
            this.updateProgress(true);
        } catch (Exception e) {
            this.statusReporter.onImageUploaded(image, indexLevelOne, this.collection, false);
            this.updateProgress(false);
        }

    }

    protected void uploadAll() {
        // Set before the worker starts, so replies cannot arrive before the counter is in place.
        this.pendingImages = this.failedCount;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < FavoriteUploader.this.imageGroups.size(); ++i) {
                    ArrayList<UploadableImage> imageArray = FavoriteUploader.this.imageGroups.get(i);

                    for (int j = 0; j < imageArray.size(); ++j) {
                        if (!FavoriteUploader.this.imageUploaded.get(i).get(j)) {
                            UploadableImage image = imageArray.get(j);
                            String filePath = image.getClientImageName();
                            // 47 is the char code of '/', so fileName is the text after the last
                            // slash, or the whole path when there is no slash, since lastIndexOf
                            // then gives -1.
                            String fileName = filePath.substring(filePath.lastIndexOf(47) + 1);
                            Code code = new Code();
                            // Every request gets its own timestamp and values. The second value is
                            // stored under a key equal to the first, and random_para_name names
                            // that key.
                            long now = System.currentTimeMillis();
                            String random = code.getA(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion);
                            String randomValue = code.getB(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion, random);
                            String signature = code.getC(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion, random, randomValue);
                            Map<String, String> infos = new HashMap();
                            infos.put("random_para_name", random);
                            infos.put(random, randomValue);
                            infos.put("signature", signature);
                            // The callback carries i and j so that its reply finds the same image
                            // again.
                            NetworkManager2.getInstance().uploadImage(fileName, filePath, infos, (FavoriteUploader.this.new PicUploadCallback(i, j, image)));
                        }
                    }
                }

                // With no image to send, the note is submitted right away; otherwise the last
                // successful image reply submits it.
                if (FavoriteUploader.this.failedCount == 0) {
                    FavoriteUploader.this.submitFavorite();
                }
            }
        })).start();
    }

    /**
     * Submits the note once every image holds its URL. joinImageUrls reads the URLs the images
     * hold at that moment.
     */
    private void submitFavorite() {
        Code code = new Code();
        long now = System.currentTimeMillis();
        String random = code.getA(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion);
        String randomValue = code.getB(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion, random);
        String signature = code.getC(now, FavoriteUploader.this.installId, FavoriteUploader.this.signSalt, FavoriteUploader.this.appVersion, random, randomValue);
        Map infos = new HashMap();
        infos.put("note_source", String.valueOf(1));
        infos.put("status", String.valueOf(0));
        infos.put("note_id", String.valueOf(FavoriteUploader.this.collection.getCollectionId()));
        infos.put("image_search_id", String.valueOf(0));
        infos.put("post_id", String.valueOf(0));
        infos.put("grade", FavoriteUploader.this.collection.getGrade());
        infos.put("subject", FavoriteUploader.this.collection.getSubject());
        infos.put("note_question_description", FavoriteUploader.this.descriptions.get(0));
        // Groups 0, 1 and 2 pair with descriptions 0, 1 and 2 as question, answer and summary.
        infos.put("note_question_image_urls", AddNewFavoriteActivity.joinImageUrls(FavoriteUploader.this.imageGroups.get(0)));
        infos.put("note_answer_description", FavoriteUploader.this.descriptions.get(1));
        infos.put("note_answer_image_urls", AddNewFavoriteActivity.joinImageUrls(FavoriteUploader.this.imageGroups.get(1)));
        infos.put("note_summary_description", FavoriteUploader.this.descriptions.get(2));
        infos.put("note_summary_image_urls", AddNewFavoriteActivity.joinImageUrls(FavoriteUploader.this.imageGroups.get(2)));
        infos.put("note_list_json", "");
        infos.put("random_para_name", random);
        infos.put(random, randomValue);
        infos.put("signature", signature);
        // The reply goes to FavoriteSubmitCallback and then to handleFavoriteResult.
        NetworkManager2.getInstance().submitNote(infos, (FavoriteUploader.this.new FavoriteSubmitCallback()));
    }

    /**
     * Returns null unless the first status is 0 and element 1 of the JSON array parses as an
     * object with all four keys. Example: note_id 42, create_time 100, update_time 200 and status
     * 1 give "42#100#200# #1"; the single space keeps the positions handleFavoriteResult reads.
     */
    private String parseFavoriteId(String res) {
        String values = null;
        AppLog.logDebug("UploadNewFavorite", "upload a favorite, res:" + res);

        if (ResponseDecoder.getFirstStatus(res) == 0) {
            try {
                JSONArray array = new JSONArray(res);
                JSONObject json = new JSONObject(array.getString(1));
                values = json.getLong("note_id") + "#" + json.getInt("create_time") + "#" + json.getInt("update_time") + "# #" + json.getInt("status");
            } catch (Exception e) {
                AppLog.logVerbose("UploadNewFavorite", "error:" + e);
            }
        }

        return values;
    }

    /**
     * Both strings are read before either is stored, so a missing thumbnail key leaves the image
     * unchanged. Storing them matters, since joinImageUrls reads these URLs when the note is
     * submitted. Returns "url#thumb", or null on a bad status or bad JSON.
     */
    private String parsePicResponse(String res, UploadableImage image) {
        String values = null;
        AppLog.logDebug("UploadNewFavorite", "upload a pic, res:" + res);

        try {
            if (ResponseDecoder.getFirstStatus(res) == 0) {
                JSONArray array = new JSONArray(res);
                JSONObject json = new JSONObject(array.getString(1));
                String url = json.getString("image_url");
                String thumb = json.getString("thumbnail_image_url");
                image.setUrl(url);
                image.setThumbnailUrl(thumb);
                values = url + "#" + thumb;
            }
        } catch (Exception e) {
            AppLog.logVerbose("UploadNewFavorite", "error:" + e);
        }

        return values;
    }

    /**
     * Example: buildPicKey(1, 0, "u#t") gives "1#0#u#t".
     */
    private String buildPicKey(int indexLevelOne, int indexLevelTwo, String url) {
        return indexLevelOne + "#" + indexLevelTwo + "#" + url;
    }

    /**
     * A network error and an unreadable reply both end as FAVORITE_ERROR_TAG.
     */
    class FavoriteSubmitCallback extends GenericVolleyListener<String> {

        @Override
        public void onError(VolleyError error) {
            FavoriteUploader.this.handleFavoriteResult(FavoriteUploader.FAVORITE_ERROR_TAG);
        }

        @Override
        public void onSuccess(String json) {
            String values = FavoriteUploader.this.parseFavoriteId(json);
            if (values == null) {
                FavoriteUploader.this.handleFavoriteResult(FavoriteUploader.FAVORITE_ERROR_TAG);
                return;
            }

            FavoriteUploader.this.handleFavoriteResult(values);
        }
    }

    class PicUploadCallback extends GenericVolleyListener<String> {
        int indexLevelOne;
        int indexLevelTwo;
        UploadableImage image;

        public PicUploadCallback(int levelOne, int levelTwo, UploadableImage image) {
            this.indexLevelOne = levelOne;
            this.indexLevelTwo = levelTwo;
            this.image = image;
        }

        @Override
        public void onError(VolleyError error) {
            // The image is marked failed and the whole note is reported failed. Only good replies
            // lower pendingImages, so with one image failed the counter cannot reach zero and the
            // note is not submitted.
            String values = FavoriteUploader.this.buildPicKey(this.indexLevelOne, this.indexLevelTwo, " # ");
            FavoriteUploader.this.handlePicResult(values);
            FavoriteUploader.this.handleFavoriteResult(FavoriteUploader.PIC_ERROR_TAG);
        }

        @Override
        public void onSuccess(String json) {
            String values = FavoriteUploader.this.parsePicResponse(json, this.image);
            if (values == null) {
                String errorValues = FavoriteUploader.this.buildPicKey(this.indexLevelOne, this.indexLevelTwo, " # ");
                FavoriteUploader.this.handlePicResult(errorValues);
                FavoriteUploader.this.handleFavoriteResult(FavoriteUploader.PIC_ERROR_TAG);
            } else if (--FavoriteUploader.this.pendingImages == 0) {
                FavoriteUploader.this.submitFavorite();
            }

            // On success values is "url#thumb", so the key becomes "i#j#url#thumb".
            values = FavoriteUploader.this.buildPicKey(this.indexLevelOne, this.indexLevelTwo, values);
            FavoriteUploader.this.handlePicResult(values);
        }
    }
}
