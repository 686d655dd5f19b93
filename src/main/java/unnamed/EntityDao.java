/*
 * Connects entity objects to BaseDbHelper. TableHelper turns an object or class into a table name,
 * content values, a where clause with its arguments, or CREATE TABLE SQL, and these methods run
 * the result. Reads go the other way: cursorToList builds one instance per cursor row by
 * reflection. createTable falls back to the default AppDatabaseHelper's database when it is given
 * null.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EntityDao {

    /**
     * execute the insert sql and get the local_id
     *
     * @param dbHelper the helper of the database you will insert into
     * @return local_id of this object inserted
     */
    public static <T> long insertEntity(BaseDbHelper dbHelper, T object) {
        // Returns whatever the helper returns: the new row ID, -1 if SQLite rejected the insert,
        // or 0 if no database was available.
        return dbHelper.insert(TableHelper.getTableName(object.getClass()), null,
                TableHelper.buildContentValues(object, object.getClass()));
    }

    public static <T> void deleteEntity(BaseDbHelper dbHelper, T object) {
        try {
            // The clause and its arguments are read from the object itself. A reflection failure
            // is logged and the delete is skipped.
            String clause = TableHelper.buildWhereClause(object);
            String[] whereArgs = TableHelper.buildWhereArgs(object);
            String tableName = TableHelper.getTableName(object.getClass());
            dbHelper.delete(tableName, clause, whereArgs);
        } catch (IllegalAccessException e) {
            AppLog.log("DaoHelper", e.toString());
        }
    }

    /**
     * @param updateInSuper whether to update in superclass
     * @return 1 if a row was updated, 0 if none, -1 without a helper
     */
    public static <T> int updateEntity(BaseDbHelper dbHelper, T object, String whereClause, String[] whereArgs, boolean updateInSuper) {
        if (dbHelper == null) {
            return -1;
        }
        String tableName = TableHelper.getTableName(object.getClass());
        int result = dbHelper.update(tableName, TableHelper.buildContentValues(object, object.getClass()), whereClause, whereArgs);
        // Any positive count collapses to 1, so callers learn only whether a row changed.
        if (result > 0) {
            return 1;
        }
        // Example: for CollectionEntity, whose superclass is BaseEntity, a miss in v2_collection
        // returns 0 with no second update.
        if (object.getClass().getSuperclass() == BaseEntity.class || !updateInSuper) {
            return 0;
        }
        //update in super class
        tableName = TableHelper.getTableName(object.getClass().getSuperclass());
        // The values are built from the superclass's fields.
        result = dbHelper.update(tableName, TableHelper.buildContentValues(object, object.getClass().getSuperclass()), whereClause, whereArgs);
        return result > 0 ? 1 : 0;
    }

    /**
     * use cursor to fill a list with tableObjects
     */
    @MarkerAnnotation
    public static <T extends BaseEntity> ArrayList<T> cursorToList(Cursor c, Class<T> which) throws InstantiationException, IllegalAccessException {
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and an
        // empty list is returned. newInstance requires an accessible no-argument constructor on
        // the class.
        ArrayList<T> ret = new ArrayList<T>();
        c.moveToFirst();

        while (!c.isAfterLast()) {
            T ent = which.newInstance();
            TableHelper.fillObject(c, which, ent);
            ret.add(ent);
            c.moveToNext();
        }
        return ret;
    }

    /**
     * Returns true only when the statement ran. A null database or any exception gives false, and
     * exceptions are reported rather than thrown.
     */
    private static boolean execSql(SQLiteDatabase sqLiteDatabase, String sql) {
        try {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.execSQL(sql);
                return true;
            }
        } catch (Exception e) {
            CrashReporter2.reportError(e);
        }
        return false;
    }

    public static <T> boolean createTable(SQLiteDatabase sqLiteDatabase, Class<T> which) {
        if (which == null) {
            return false;
        }
        // A null database is swapped for the default helper's database before the SQL is run.
        sqLiteDatabase = getDatabaseOrDefault(sqLiteDatabase);
        String sql = TableHelper.buildCreateSql(which);
        return execSql(sqLiteDatabase, sql);
    }

    public static <T> boolean dropTable(SQLiteDatabase sqLiteDatabase, Class<T> which) {
        return false;
    }


    private static SQLiteDatabase getDatabaseOrDefault(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase == null ? AppDatabaseHelper.getDefaultInstance().getDatabase() : sqLiteDatabase;
    }
}
