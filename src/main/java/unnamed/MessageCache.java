/*
 * Keeps a list of message ids in memory and mirrors it into SharedPreferences as a comma-separated
 * string; it also stores a feed read time for each user id. loadCache fills the list from storage,
 * and addId and removeId change it and rewrite the stored string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

/**
 * 消息缓存类
 */
public class MessageCache {
	private static final String PREFS_NAME = "SP_MSG_CACHE";
	private static final String KEY_CACHE = "KEY_MSG_CACHE";
	private static final String SEPARATOR = ",";
	private static final String KEY_FEED_READ_TIME = "KEY_FEED_READ_T";
	private static final SharedPreferences prefs = LeshangxueApplication.getGlobalContext()
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	private static final ArrayList<Long> cachedIds = new ArrayList<>();

	/**
	 * Appends the parsed ids to cachedIds without clearing it first.
	 */
	public static void loadCache() {
		String str = prefs.getString(KEY_CACHE, null);
		if (str != null) {
			parseCache(str);
		}
	}

	public static void setFeedReadTime(long time) {
		// The key ends with the current user id, so each user keeps a separate time; the getter
		// returns 0 when none is saved.
		prefs.edit().putLong(KEY_FEED_READ_TIME + UserInfo.getInstance().getUserIdOrZero(), time).apply();
	}

	public static long getFeedReadTime() {
		return prefs.getLong(KEY_FEED_READ_TIME + UserInfo.getInstance().getUserIdOrZero(), 0);
	}

	public static void addId(long id) {
		cachedIds.add(id);
		saveCache();
	}

	public static void removeId(long id) {
		cachedIds.remove(Long.valueOf(id));
		saveCache();
	}

	public static ArrayList<Long> getIds() {
		// Returns the live list, so a caller's changes are stored only at the next addId or
		// removeId.
		return cachedIds;
	}

	public static void clearIds() {
		// Clears memory only; the stored string keeps the old ids until the next save.
		cachedIds.clear();
	}

	private static void parseCache(String str) {
		// split drops trailing empty strings, so a stored "5,9," yields 5 and 9. The first token
		// that fails to parse ends the loop, and the ids before it are kept.
		String[] cache = str.split(SEPARATOR);
		try {
			for (String aCache : cache) {
				cachedIds.add(Long.parseLong(aCache));
			}
		} catch (NumberFormatException ignored) {

		}
	}

	private static void saveCache() {
		StringBuilder builder = new StringBuilder();
		for (Long id : cachedIds) {
			builder.append(id.longValue());
			builder.append(SEPARATOR);
		}
		prefs.edit().putString(KEY_CACHE, builder.toString()).apply();
	}
}
