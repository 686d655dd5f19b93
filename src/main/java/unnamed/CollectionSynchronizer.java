/*
 * Keeps the per-user local collection table in step with the server. A lazily created singleton
 * holds a SynchronizeHelper whose hooks read the last sync time from the database and request
 * changes since then from NetworkManager2. The hooks parse records and the new sync time out of
 * element 1 of the JSON reply and save everything in one transaction. Incoming records overwrite a
 * local row only when they are newer and its local version is 0, carrying over local ids, status,
 * timestamps and matching image objects. saveCollection and mergeFromServer apply single records
 * outside that transaction.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.obtezo.zuoyeshenqi.afanti.synchronize.SynchronizeHelper;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionSynchronizer {

    private static final String TAG = "CollectionSynchronizer";

    private SynchronizeHelper<Collection> helper;

    private CollectionSynchronizer() {
        initHelper();
    }

    /**
     * The holder class is initialised on first access, and JVM class initialisation is
     * thread-safe, so exactly one instance is created without locking.
     */
    public static CollectionSynchronizer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isSynchronizing() {
        return helper.getState() == SynchronizeHelper.SynchronizeState.SYNCHRONIZING;
    }


    public void addSyncListener(SynchronizeHelper.SynchronizeCallback<Collection> listener) {
        helper.setListener(listener);
    }

    public SynchronizeHelper.SynchronizeState getSyncState() {
        return helper.getState();
    }

    /**
     * The helper calls these hooks; this class only starts it and reports its state. The database
     * is looked up on each call from the current UserInfo user id, so records go to whichever user
     * id is current at that moment.
     */
    private void initHelper() {
        helper = new SynchronizeHelper<Collection>() {
            @Override
            public long getLastSyncTime() {
                Context context = LeshangxueApplication.getGlobalContext();
                return AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),
                        UserInfo.getInstance().getUserId()).getSynchronizeTime(
                        "COLLECTION"
                );
            }

            @Override
            public void saveRecords(ArrayList<Collection> toBeSaved, long newSyncTime) {
                Context context = LeshangxueApplication.getGlobalContext();
                AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),
                        UserInfo.getInstance().getUserId());
                // Records and the new sync time commit together. If any record throws, the
                // transaction ends without success, nothing is kept and the old sync time stays,
                // so the next sync requests the same changes again.
                SQLiteDatabase db = databaseHelper.getCountedDatabase(true);
                try {
                    db.beginTransaction();
                    for (Collection collection : toBeSaved) {
                        syncCollection(collection, databaseHelper);
                    }
                    databaseHelper.saveSynchronizeTime("COLLECTION",
                            newSyncTime);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "updateRecord, error: " + e.toString());
                } finally {
                    // endTransaction and the counted release run in finally, so both happen on the
                    // success and the failure path.
                    db.endTransaction();
                    databaseHelper.releaseAndCloseIfIdle(true);
                }

            }

            @Override
            public String requestSyncData(long syncTime, long token) {
                return NetworkManager2.getInstance().syncNotebook(syncTime, token);
            }

            @Override
            public ArrayList<Collection> parseRecords(JSONArray array) {
                ArrayList<Collection> modifiedCollections = null;
                try {
                    // The reply must hold at least two elements; element 1 is a JSON string whose
                    // sync_note_list is itself a string-encoded array of string-encoded notes. A
                    // shorter array or a missing key leaves the list null.
                    if (array != null && array.length() >= 2) {
                        String result = array.getString(1);
                        JSONObject json = new JSONObject(result);
                        String collections = json.getString("sync_note_list");
                        if (collections != null) {
                            JSONArray notes = new JSONArray(collections);
                            modifiedCollections = new ArrayList<>();
                            int noteCount = notes.length();
                            for (int index = 0; index < noteCount; ++index) {
                                JSONObject noteJson = new JSONObject(notes.getString(index));
                                Collection collection = new Collection();
                                AppLog.logDebug(TAG, "getModifiedRecordFromResult: " + notes.getString(index));
                                collection.fromCollectionJSON(noteJson);
                                modifiedCollections.add(collection);
                            }
                            return modifiedCollections;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "getModifiedRecordFromResult, error: " + e.toString());
                }
                // on a parse error the records read so far are returned
                return modifiedCollections;
            }

            @Override
            public long parseSyncTime(JSONArray array) {
                // Zero is returned when the array is short, notebook_sync_time is absent or
                // parsing fails.
                long newSyncTime = 0;
                try {
                    if (array != null && array.length() >= 2) {
                        String result = array.getString(1);
                        JSONObject json = new JSONObject(result);
                        newSyncTime = json.getLong("notebook_sync_time");
                    }
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "getNewSynchronizeTime, error: " + e.toString());
                }
                return newSyncTime;
            }
        };
    }


    /**
     * The server wins only if its update time is later and the local version is 0. For example,
     * server time 200 against local 150 with version 0 updates the row, while version 1 keeps the
     * local row. Unknown ids are inserted. Question and post are saved in every case, even when
     * the local row is kept.
     */
    private void syncCollection(Collection serverCollection, AppDatabaseHelper databaseHelper) {
        Collection localCollection = databaseHelper.findCollectionById(serverCollection.getCollectionId());
        if (serverCollection != null) {
            if (localCollection != null) {
                if (serverCollection.getServerUpdateTime() > localCollection.getServerUpdateTime()
                        && localCollection.getLocalVersion() == 0) {
                    copyCollectionFields(localCollection, serverCollection);
                    databaseHelper.updateCollection(serverCollection);

                }
            } else {
                databaseHelper.insertCollection(serverCollection);
            }
            // update question and post
            if (serverCollection.getQuestion() != null) {
                QuestionManager.getInstance().saveQuestion(serverCollection.getQuestion(), databaseHelper);
            }
            if (serverCollection.getPost() != null) {
                QuestionManager.getInstance().savePost(serverCollection.getPost(), databaseHelper);
            }
        }
    }

    /**
     * Both ids being 0 marks a new record: it is inserted, and the returned local id is stored on
     * the object so later saves update it. Otherwise the row is found by local id and updated, or
     * inserted without setting the local id if absent, for example local id 7 with no such row.
     */
    private void storeLocalCollection(Collection collection, AppDatabaseHelper databaseHelper) {
        if (collection == null) {
            AppLog.logInfo(TAG, "updateLocalCollection, collection is null");
        } else {
            if (collection.getLocalId() == 0 && collection.getCollectionId() == 0) {
                //new collection
                collection.setLocalId(databaseHelper.insertCollection(collection));
            } else {
                Collection localCollection = databaseHelper.findCollectionByLocalId(collection.getLocalId());
                if (localCollection != null) {
                    databaseHelper.updateCollection(collection);
                } else {
                    databaseHelper.insertCollection(collection);
                }
            }
        }
    }

    /**
     * Same decision as syncCollection, but only identity fields are copied, so the server's image
     * objects are kept as received.
     */
    private void syncCollectionKeepLocal(Collection serverCollection, AppDatabaseHelper databaseHelper) {
        Collection localCollection = databaseHelper.findCollectionById(serverCollection.getCollectionId());
        if (serverCollection != null) {
            if (localCollection != null) {
                if (serverCollection.getServerUpdateTime() > localCollection.getServerUpdateTime()) {
                    if (localCollection.getLocalVersion() == 0) {
                        copyIdentityFields(localCollection, serverCollection);
                        databaseHelper.updateCollection(serverCollection);
                    }
                }
            } else {
                databaseHelper.insertCollection(serverCollection);
            }
            // update question and post
            if (serverCollection.getQuestion() != null) {
                QuestionManager.getInstance().saveQuestion(serverCollection.getQuestion(), databaseHelper);
            }
            if (serverCollection.getPost() != null) {
                QuestionManager.getInstance().savePost(serverCollection.getPost(), databaseHelper);
            }
        }
    }


    public void startSync() {
        helper.startSync();
    }

    /**
     * store collection in local database
     */
    public void saveCollection(Collection collection) {
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),
                UserInfo.getInstance().getUserId());
        storeLocalCollection(collection, databaseHelper);
    }

    /**
     * merge a collection from the server with the local collection
     */
    public void mergeFromServer(Collection serverCollection) {
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),
                UserInfo.getInstance().getUserId());
        syncCollectionKeepLocal(serverCollection, databaseHelper);
    }

    /**
     * Fills the server record with local identity fields and, for the question, answer and summary
     * parts, reuses local image objects whose URLs match.
     */
    private void copyCollectionFields(Collection localCollection, Collection serverCollection) {
        if (localCollection == null || serverCollection == null) {
            return;
        }
        copyIdentityFields(localCollection, serverCollection);
        syncImages(localCollection.getQuestionPart(), serverCollection.getQuestionPart());
        syncImages(localCollection.getAnswerPart(), serverCollection.getAnswerPart());
        syncImages(localCollection.getSummaryPart(), serverCollection.getSummaryPart());
    }

    /**
     * Copies local id, handle status, create time and edit time from the local record into the
     * server one, so the update carries these local values instead of the server's.
     */
    private void copyIdentityFields(Collection localCollection, Collection serverCollection) {
        if (localCollection == null || serverCollection == null) {
            return;
        }
        serverCollection.setLocalId(localCollection.getLocalId());
        serverCollection.setHandleStatus(localCollection.getHandleStatus());
        serverCollection.setCreateTime(localCollection.getCreateTime());
        serverCollection.setEditTime(localCollection.getEditTime());
    }


    /**
     * Matches images by URL and puts the local UploadableImage instance into the server slot.
     * indexUsed keeps a local index from being matched again: server URLs u1 and u2 against local
     * u2 and u1 give server[0] = local[1] and server[1] = local[0]. Empty server URLs are skipped,
     * and a part with no local image array is left unchanged.
     */
    private void syncImages(Collection.Part localPart, Collection.Part serverPart) {
        if (localPart == null || serverPart == null) {
            return;
        }
        UploadableImage[] localImages = localPart.getImages();
        UploadableImage[] serverImages = serverPart.getImages();
        if (serverImages == null || serverImages.length == 0 || localImages == null) {
            return;
        }
        List<Integer> indexUsed = new ArrayList<>();
        for (int i = 0; i < serverImages.length; ++i) {
            String url = serverImages[i].getUrl();
            if (TextUtils.isEmpty(url)) {
                AppLog.logVerbose(TAG, "syncImages, url is empty");
                continue;
            }
            for (int j = 0; j < localImages.length; ++j) {
                if (!indexUsed.contains(j) && localImages[j] != null
                        && localImages[j].getUrl().equals(url)) {
                    indexUsed.add(j);
                    serverImages[i] = localImages[j];
                }
            }
        }
    }

    static class InstanceHolder {
        public static CollectionSynchronizer INSTANCE = new CollectionSynchronizer();

        private InstanceHolder() {}
    }
}
