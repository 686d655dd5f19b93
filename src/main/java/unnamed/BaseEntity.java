/*
 * Gives entity subclasses methods that hand the entity itself to EntityDao, which resolves the
 * table from the runtime class through TableHelper. insert, delete and updateWhere use the default
 * AppDatabaseHelper. queryList instead opens the helper for the "video_storage" database and the
 * current user id.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

public class BaseEntity {

    public long insert() {
        return EntityDao.insertEntity(AppDatabaseHelper.getDefaultInstance(), this);
    }

    public void delete() {
        EntityDao.deleteEntity(AppDatabaseHelper.getDefaultInstance(), this);
    }

    public int updateWhere(String whereClause, String[] whereArgs) {
        // Passing true lets EntityDao retry in the superclass table when no row matched. This
        // retry is skipped for classes that extend BaseEntity directly.
        return EntityDao.updateEntity(AppDatabaseHelper.getDefaultInstance(), this, whereClause, whereArgs, true);
    }

    public <T extends BaseEntity> ArrayList<T> queryList(Context context, String[] columns, String selection, String[] args, String sortOrder) {
        AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(
                context,
                "video_storage",
                UserInfo.getInstance().getUserIdOrZero());
        String tableName = TableHelper.getTableName(this.getClass());
        Cursor cursor = databaseHelper.query(tableName, columns, selection, args, null, null, sortOrder);
        ArrayList<T> entities = null;
        try {
            // The unchecked cast assumes this.getClass() is T. A reflection failure leaves the
            // result null, so callers must handle null as well as an empty list.
            entities = (ArrayList<T>) EntityDao.cursorToList(cursor, this.getClass());
        } catch (InstantiationException | IllegalAccessException e) {
            // the result stays null
        } finally {
            // The cursor is closed whether or not filling the list succeeded.
            cursor.close();
        }
        return entities;
    }
}
