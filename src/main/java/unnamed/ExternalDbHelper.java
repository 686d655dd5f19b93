/*
 * Opens one SQLite connection lazily and reuses it for word lookups, prefix search and the history
 * table. Every read goes through query, which turns rows into EnglishWordEntity objects and
 * returns an empty list when SQLite fails. Before the first open, DatabaseUtils supplies a missing
 * file, and both tables are created if absent. As a result, a missing or empty database answers
 * with no results.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline English dictionary: a database shipped in the assets (table words(word, explain),
 * copied into the database folder by DatabaseUtils) plus the user's search history kept in the same
 * file.
 */
public class ExternalDbHelper {

    private static final String TAG = "ExternalDbHelper";
    /**
     * Cap on the number of prefix-search results.
     */
    private static final int LIKE_LIMIT = 20;

    private final Context context;
    private final String name;
    private SQLiteDatabase database;

    public ExternalDbHelper(Context context, String name) {
        // Only the application context is kept, so the helper never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    private SQLiteDatabase getDatabase() {
        // Also reopens the database when the connection was closed elsewhere.
        if (database == null || !database.isOpen()) {
            File file = context.getDatabasePath(name);
            if (!file.exists()) {
                DatabaseUtils.ensureDatabase(name);
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            // COLLATE NOCASE on the key makes lookups and uniqueness case-insensitive, so "Apple"
            // finds the row stored as "apple".
            database.execSQL("CREATE TABLE IF NOT EXISTS words (word TEXT PRIMARY KEY COLLATE NOCASE, explain TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS search_history (word TEXT PRIMARY KEY COLLATE NOCASE, explain TEXT, time INTEGER)");
        }
        return database;
    }

    /**
     * @return the word as the dictionary holds it, or null when it is not there.
     */
    public EnglishWordEntity findWord(String word) {
        List<EnglishWordEntity> words = query("SELECT word, explain FROM words WHERE word = ? LIMIT 1", word);
        return words.isEmpty() ? null : words.get(0);
    }

    /**
     * @return dictionary words that begin with the given text.
     */
    public List<EnglishWordEntity> queryWordsLike(String prefix) {
        // Backslash is escaped first so the escapes added for % and _ are not doubled; the text
        // then matches literally, and "a_b" becomes "a\_b%", which no longer matches "axb".
        String escaped = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return query("SELECT word, explain FROM words WHERE word LIKE ? ESCAPE '\\' ORDER BY word LIMIT " + LIKE_LIMIT,
                escaped + "%");
    }

    /**
     * @return the looked-up words, the latest first.
     */
    public List<EnglishWordEntity> getSearchHistory() {
        return query("SELECT word, explain FROM search_history ORDER BY time DESC");
    }

    public void saveSearchHistory(EnglishWordEntity word) {
        try {
            ContentValues values = new ContentValues();
            values.put("word", word.getWord().trim());
            values.put("explain", word.getExplain());
            values.put("time", System.currentTimeMillis());
            // The key is trimmed and case-insensitive, and CONFLICT_REPLACE rewrites an existing
            // row with a new time, so looking a word up again moves it to the front of
            // getSearchHistory.
            getDatabase().insertWithOnConflict("search_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            AppLog.logVerbose(TAG, "save history failed: " + e);
        }
    }

    public void clearSearchHistory() {
        try {
            getDatabase().delete("search_history", null, null);
        } catch (SQLiteException e) {
            AppLog.logVerbose(TAG, "clear history failed: " + e);
        }
    }

    private List<EnglishWordEntity> query(String sql, String... args) {
        List<EnglishWordEntity> words = new ArrayList<EnglishWordEntity>();
        Cursor cursor = null;
        try {
            // getDatabase runs inside the try, so a failure to open is also caught and yields an
            // empty list; a failure mid-read keeps the rows already read.
            cursor = getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // Column 0 is the word and column 1 the explanation, matching the SELECT order
                // every caller uses.
                words.add(new EnglishWordEntity(cursor.getString(0), cursor.getString(1)));
            }
        } catch (SQLiteException e) {
            AppLog.logVerbose(TAG, "query failed: " + e);
        } finally {
            if (cursor != null) {
                // The cursor is closed in finally, so it is released even when reading fails.
                cursor.close();
            }
        }
        return words;
    }
}
