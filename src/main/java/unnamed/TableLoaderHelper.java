/*
 * Connects entity classes to table setup and to asynchronous loading. loadTableAsync runs an
 * entity's queryList on a loader's background thread and hands the list to the given callbacks.
 * createAllTables and createUserTables issue CREATE TABLE through EntityDao for fixed lists of
 * classes. tableClassFor maps a table name back to its class. The per-user table names carry
 * UserInfo's current user id, so the classes they map to depend on that id.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Helper class for loader tables
 */
public class TableLoaderHelper {

    public static <T extends BaseEntity> void loadTableAsync(
            final Context context, final LoaderManager.LoaderCallbacks<ArrayList<T>> callbacks, final T entity,
            final String[] projection, final String selection, final String[] selectionArgs) {
        // The loader is built here rather than through a LoaderManager, so forceLoad starts it and
        // onLoadFinished is called directly.
        AsyncTaskLoader<ArrayList<T>> asyncTaskLoader = new AsyncTaskLoader<ArrayList<T>>(context) {

            @Override
            public void deliverResult(ArrayList<T> data) {
                // Bypasses the base deliverResult, so only the given callbacks receive the list.
                // The list is null if queryList hit a reflection failure.
                deliverEntities(data);
            }

            @Override
            public ArrayList<T> loadInBackground() {
                return loadEntities();
            }

            public ArrayList<T> loadEntities() {
                // No sort order is passed, so SQLite leaves the row order unspecified.
                return entity.queryList(context, projection, selection, selectionArgs, null);
            }

            public void deliverEntities(ArrayList<T> entityList) {
                callbacks.onLoadFinished(this, entityList);
            }
        };
        // The loader is never started any other way, so without this call nothing would load.
        asyncTaskLoader.forceLoad();
    }

    public static void createTable(SQLiteDatabase sqLiteDatabase, Class tableClass) {
        // The boolean from EntityDao.createTable is dropped, so a failed CREATE TABLE shows up
        // only as a crash report.
        EntityDao.createTable(sqLiteDatabase, tableClass);
    }

    public static void createAllTables(SQLiteDatabase sqLiteDatabase) {
        // Each call catches its own failure, so one failing table does not stop the rest of the
        // list.
        createTable(sqLiteDatabase, QuestionRecord.class);
        createTable(sqLiteDatabase, CollectionEntity.class);
        createTable(sqLiteDatabase, MsgEntity.class);
        createTable(sqLiteDatabase, SynchronizeRecord.class);
        createTable(sqLiteDatabase, ExerciseEntity.class);
        createTable(sqLiteDatabase, PostRecord.class);
        createTable(sqLiteDatabase, ReplyRecord.class);
        createTable(sqLiteDatabase, Notification2.class);
        createTable(sqLiteDatabase, CompositionHistoryEntity.class);
        createTable(sqLiteDatabase, LoadingPageEntity.class);
        createTable(sqLiteDatabase, EnglishCompositionHistoryEntity.class);
        createTable(sqLiteDatabase, HomeworkEntity2.class);
        createTable(sqLiteDatabase, PracticeRecord.class);
    }

    public static void createUserTables(SQLiteDatabase sqLiteDatabase) {
        // These are the same classes that tableClassFor maps the per-user getTableName names to.
        createTable(sqLiteDatabase, QuestionTable.class);
        createTable(sqLiteDatabase, MessageTable.class);
        createTable(sqLiteDatabase, PostTable.class);
        createTable(sqLiteDatabase, ReplyTable.class);
    }

    /**
     * Returns null for unknown names. The first match wins: if getUserIdOrZero returns 0, getTableName
     * gives "v2_user0_qa", which equals QA_TABLE, so QuestionRecord is returned. getTableName is
     * evaluated on each call and follows the current user.
     */
    public static Class<?> tableClassFor(String tableName) {
        // tableName must be non-null, because equals is called on it. Example: for user id 42,
        // "v2_user42_msg" maps to MessageTable, while "v2_user0_msg" still maps to MsgEntity.
        return
                tableName.equals(CollectionColumns.COLLECTION_TABLE) ? CollectionEntity.class :
                tableName.equals(ExerciseColumns.EXERCISE_TABLE) ? ExerciseEntity.class :
                tableName.equals(SynchronizeColumns.SYNCHRONIZE_TABLE) ? SynchronizeRecord.class :
                tableName.equals(UserQaColumns.QA_TABLE) ? QuestionRecord.class :
                tableName.equals(UserQaColumns.getTableName()) ? QuestionTable.class :
                tableName.equals(UserMsgColumns.MSG_TABLE) ? MsgEntity.class :
                tableName.equals(UserMsgColumns.getTableName()) ? MessageTable.class :
                tableName.equals(UserPostColumns.POST_TABLE) ? PostRecord.class :
                tableName.equals(UserPostColumns.getTableName()) ? PostTable.class :
                tableName.equals(UserReplyColumns.REPLY_TABLE) ? ReplyRecord.class :
                tableName.equals(UserReplyColumns.getTableName()) ? ReplyTable.class :
                tableName.equals(NotificationColumns.NOTIFICATION_TABLE) ? Notification2.class :
                tableName.equals(CompositionHistoryColumns.COMPOSITION_HISTORY_TABLE) ? CompositionHistoryEntity.class :
                tableName.equals(EnglishCompositionHistoryColumns.ENGLISH_COMPOSITION_HISTORY_TABLE) ? EnglishCompositionHistoryEntity.class :
                tableName.equals(LoadingPageColumns.LOADING_PAGE_TABLE) ? LoadingPageEntity.class :
                tableName.equals(HomeworkColumns.HOMEWORK_TABLE) ? HomeworkEntity2.class :
                null;
    }


}
