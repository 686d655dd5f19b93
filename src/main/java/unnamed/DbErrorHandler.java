/*
 * Routes SQLite exceptions from the database helpers to CrashReporter2, adding details chosen by
 * the kind of failure. dispatchException picks exactly one path. A SQLiteFullException records the
 * page size and maximum size, a message containing "no such" records that message, and any other
 * exception is reported on its own. Nothing here rethrows, so the caller continues after the
 * report.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import java.io.File;

public class DbErrorHandler {

    private static final String TAG = "DBErrorHandleUtil";

    private static final String DATABASE_KEY = "database";

    public static void handleException(Context context, SQLiteDatabase database, SQLiteException exception) {
        dispatchException(database, exception);
    }

    //All exception should dispatched to here
    public static void dispatchException(SQLiteDatabase database, SQLiteException exception) {
        if (exception instanceof SQLiteFullException) {
            handleFullDisk(database, exception);
        } else if (exception.getMessage().contains("no such")) {
            handleNoSuchTable(database, exception);
        } else {
            handleOtherError(database, exception);
        }
    }

    /**
     * 上报db是否存在
     */
    private static void reportDatabaseState(Context context, SQLiteDatabase database, Exception exception) {
        File databasePath = context.getDatabasePath("video_storage");
        ErrorContext errorContext = new ErrorContext();
        errorContext.putValue(DATABASE_KEY, "db exsit", databasePath.exists());
        CrashReporter2.reportErrorWithData(exception, errorContext);
    }

    /**
     * 磁盘已满时上报数据库页面信息
     */
    private static void handleFullDisk(SQLiteDatabase database, SQLiteException exception) {
        ErrorContext errorContext = new ErrorContext();
        // With a null database, only the exception is sent, with an empty context.
        if (database != null) {
            try {
                // Reading sizes can itself fail once the disk is full, so the catch records a
                // fallback note in their place.
                errorContext.putValue(DATABASE_KEY, "full disk", "pagesize:" + database.getPageSize() + ";" + "maximumSize:" + database.getMaximumSize());
            } catch (Exception e) {
                errorContext.putValue(DATABASE_KEY, "full disk", "pagesize: cannot get since db full");
            }

        }
        CrashReporter2.reportErrorWithData(exception, errorContext);

    }

    private static void handleNoSuchTable(SQLiteDatabase database, SQLiteException exception) {
        ErrorContext errorContext = new ErrorContext();
        errorContext.putValue(DATABASE_KEY, "no such table", exception.getMessage());
        CrashReporter2.reportErrorWithData(exception, errorContext);
    }

    // 其他异常
    private static void handleOtherError(SQLiteDatabase database, SQLiteException exception) {
        CrashReporter2.reportError(exception);
    }

}
