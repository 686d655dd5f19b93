/*
 * Extends SQLiteOpenHelper so that subclasses supply the database through getDatabase, and callers
 * get write and query helpers that report SQLite failures through DbErrorHandler instead of
 * throwing them. insert, update, replace and delete catch a failure while getting the database and
 * then do nothing. In that case they return 0 where a row ID or count is expected. The query
 * methods return a cursor in every case: a missing database or a failed query yields an
 * EmptyCursor. executeSql and rawQuery pass through to the ...On variants, which take an explicit
 * database so the same handling applies to any database.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class BaseDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelperAssist";
    private Context context;

    public BaseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Subclasses decide which database to open. The write methods below treat a SQLiteException
     * from this call the same as having no database.
     */
    public abstract SQLiteDatabase getDatabase();

    public long insert(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = null;
            try {
            db = getDatabase();
            } catch (SQLiteException e) {
            // db is always null here because the assignment never completed, so the handler gets
            // no database. DbErrorHandler's full-disk path then reports without page sizes.
            DbErrorHandler.handleException(context, db, e);
        }

        // Returns 0 when no database was obtained. SQLiteDatabase.insert itself returns -1 on
        // failure, so callers can tell the two cases apart.
        return db == null ? 0 : db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = null;
            try {
            db = getDatabase();
            } catch (SQLiteException e) {
            DbErrorHandler.handleException(context, db, e);
        }

        // A result of 0 means either that no database was available or that nothing matched the
        // where clause.
        return db == null ? 0 : db.update(table, values, where, args);
    }

    /**
     * Convenience method for replacing rows in the database.
     *
     * @param table          the table in which to replace the row
     * @param nullColumnHack optional; may be <code>null</code>.
     * @param values         the values of the row
     * @return the row ID of the replaced row, -1 if an error occurred, or 0 when no database is available.
     */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
        } catch (SQLiteException e) {
            DbErrorHandler.handleException(context, db, e);
        }
        return db == null ? 0 : db.replace(table, nullColumnHack, values);
    }

    /**
     * The row count from SQLiteDatabase.delete is discarded, and nothing happens when no database
     * is available.
     */
    public void delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
        } catch (SQLiteException e) {
            DbErrorHandler.handleException(context, db, e);
        }
        if (db != null) {
            db.delete(table, whereClause, whereArgs);
        }
    }

    public void executeSql(String sql) {
        // A null bindArgs selects the single-argument execSQL overload further down.
        executeSqlWithArgs(sql, null);
    }

    public void executeSqlWithArgs(String sql, @Nullable Object[] bindArgs) {
        SQLiteDatabase db = getDatabase();
        executeSqlOn(db, sql, bindArgs);
    }

    /**
     * Apply certain Sql to the target db.
     */
    public void executeSqlOn(SQLiteDatabase db, String sql, @Nullable Object[] bindArgs) {
        // A null database makes this a silent no-op. SQL errors are reported rather than thrown,
        // so the caller cannot tell whether the statement ran.
        if (null != db) {
            try {
                if (null == bindArgs) {
                    db.execSQL(sql);
                } else {
                    db.execSQL(sql, bindArgs);
                }
            } catch (SQLiteException e) {
                DbErrorHandler.dispatchException(db, e);
            }
        }
    }

    @NonNull
    public Cursor query(String table, @Nullable String[] columns, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String groupBy, @Nullable String having,
                        @Nullable String sortOrder) {
        // getDatabase is called outside any try here, so a SQLiteException raised while opening
        // reaches the caller, unlike in the write methods.
        SQLiteDatabase db = getDatabase();
        Cursor cursor;
        if (null == db) {
            cursor = new EmptyCursor();
        } else {
            try {
            cursor = db.query(table, columns,
                        selection, selectionArgs, groupBy, having, sortOrder);
            } catch (SQLiteException e) {
                DbErrorHandler.dispatchException(db, e);
                // Set to null so that the check below substitutes an EmptyCursor, keeping the
                // @NonNull return.
                cursor = null;
            }
            if (null == cursor) {
                cursor = new EmptyCursor();
            }
        }
        return cursor;
        }

    @NonNull
    public Cursor rawQuery(String sql, @Nullable String[] selectionArgs) {
        return rawQueryOn(getDatabase(), sql, selectionArgs);
    }

    /**
     * Query certain Sql on the specified DB.
     */
    @NonNull
    public Cursor rawQueryOn(SQLiteDatabase db, String sql, @Nullable String[] selectionArgs) {
        Cursor cursor = null;
        if (null == db) {
            cursor = new EmptyCursor();
        } else {
            try {
                // If this throws, cursor keeps its initial null and the check below replaces it
                // with an EmptyCursor.
                cursor = db.rawQuery(sql, selectionArgs);
            } catch (SQLiteException e) {
                    DbErrorHandler.dispatchException(db, e);
                }
            if (null == cursor) {
                    cursor = new EmptyCursor();
                }
            }
        return cursor;
    }
}
