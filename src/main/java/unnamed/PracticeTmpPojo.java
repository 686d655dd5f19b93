/*
 * Holds one unfinished practice for a user and converts it to and from a database row keyed by the
 * WbPracticeColumns names. toContentValues writes every field except id, and fromCursor reads all
 * fields including id. datasJson carries the saved question data as text, and lastIndex holds the
 * 0-based question reached.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 未完成练习实体
 */
public class PracticeTmpPojo {

    public int id;
    public int idType;
    public int practiceId;
    public int grade;
    public int subject;
    public String knowledgeName;
    public int lastIndex;
    public String datasJson;
    public int userId;

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // id is not written here. fromCursor reads it back from the ID column.
        values.put(WbPracticeColumns.PRACTICE_ID, practiceId);
        values.put(WbPracticeColumns.ID_TYPE, idType);
        values.put(WbPracticeColumns.GRADE, grade);
        values.put(WbPracticeColumns.SUBJECT, subject);
        values.put(WbPracticeColumns.POINT, knowledgeName);
        values.put(WbPracticeColumns.LAST_INDEX, lastIndex);
        values.put(WbPracticeColumns.DATAS, datasJson);
        values.put(WbPracticeColumns.USER_ID, userId);

        return values;
    }

    public static PracticeTmpPojo fromCursor(Cursor cursor) {
        PracticeTmpPojo pojo = new PracticeTmpPojo();
        // The cursor must already sit on a row, and that row must contain every column read below.
        pojo.id = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.ID));
        pojo.practiceId = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.PRACTICE_ID));
        pojo.idType = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.ID_TYPE));
        pojo.grade = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.GRADE));
        pojo.subject = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.SUBJECT));
        pojo.knowledgeName = cursor.getString(cursor.getColumnIndex(WbPracticeColumns.POINT));
        pojo.lastIndex = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.LAST_INDEX));
        pojo.datasJson = cursor.getString(cursor.getColumnIndex(WbPracticeColumns.DATAS));
        pojo.userId = cursor.getInt(cursor.getColumnIndex(WbPracticeColumns.USER_ID));
        return pojo;
    }

    @Override
    public String toString() {
        // datasJson is left out of this text.
        return "PracticeTmpPojo{" +
                "id=" + id +
                ", id_type=" + idType +
                ", practice_id=" + practiceId +
                ", grade=" + grade +
                ", subject=" + subject +
                ", point='" + knowledgeName + '\'' +
                ", last_index=" + lastIndex +
                ", user_id=" + userId +
                '}';
    }
}
