/*
 * Runs a single queue of notebook entries. Callers enqueue entries and then call startUpload,
 * which drains them one at a time; each next upload starts only from the previous entry's
 * callback. uploading blocks a second start while a run is active, and anyFailed gathers failures
 * across the run for the final report. Entries enqueued during a run are picked up by that same
 * run.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.activity.AddNewFavoriteActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.NewFavoriteListActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Uploads waiting notebook entries one after another, each through FavoriteUploader
 * (/upload/upload_image/ for images without a URL, then /my_notebook/submit_note/). The listener
 * hears the number still waiting before each entry starts, then one error or success when the
 * queue is empty: error if any entry failed.
 */
public class CollectionUploader {
    private static CollectionUploader instance;

    /**
     * Entries not yet started; poll removes each one as its upload begins.
     */
    private final LinkedList<Collection> queue = new LinkedList<>();
    private NewFavoriteListActivity.UploadListener listener;
    private boolean uploading;
    private boolean anyFailed;

    public static synchronized CollectionUploader getInstance() {
        if (instance == null) {
            instance = new CollectionUploader();
        }
        return instance;
    }

    public void setListener(NewFavoriteListActivity.UploadListener listener) {
        this.listener = listener;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void enqueueCollections(List<Collection> collections) {
        queue.addAll(collections);
    }

    public void startUpload() {
        if (uploading) {
            return;
        }
        uploading = true;
        // Reset for each run, so a failure in an earlier run doesn't make this run report an
        // error.
        anyFailed = false;
        uploadNext();
    }

    private void uploadNext() {
        Collection collection = queue.poll();
        // An empty queue ends the run; calling startUpload with nothing queued reports success at
        // once.
        if (collection == null) {
            uploading = false;
            if (listener != null) {
                if (anyFailed) {
                    listener.onUploadError();
                } else {
                    listener.onUploadSuccess();
                }
            }
            return;
        }
        if (listener != null) {
            // Counts the entry just polled plus those still waiting; with three queued the
            // listener hears 3, then 2, then 1.
            listener.onUploadProgress(queue.size() + 1);
        }
        ArrayList<ArrayList<UploadableImage>> imageGroups = Collection.getImagesFromCollection(collection);
        ArrayList<String> descriptions = Collection.getDescriptionFromCollection(collection);
        new FavoriteUploader(imageGroups, descriptions, collection, null, new EntryCallback()).startUpload();
    }

    /** FavoriteUploader may report a failed image and then the note; only the first report counts. */
    private class EntryCallback implements AddNewFavoriteActivity.SubmitCallback {
        /**
         * Each entry gets a fresh callback, so its first report advances the queue exactly once
         * and any later report for that entry is ignored.
         */
        private boolean done;

        @Override
        public void onSubmitFailed() {
            if (!done) {
                done = true;
                anyFailed = true;
                uploadNext();
            }
        }

        @Override
        public void onSubmitSuccess(Collection collection) {
            if (!done) {
                done = true;
                uploadNext();
            }
        }
    }
}
