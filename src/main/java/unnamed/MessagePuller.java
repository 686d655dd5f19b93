/*
 * Pulls new messages from the server and hands them to AppMessageManager. requestSync reads the
 * two latest message ids from the local database and sends them with the request. ResponseListener
 * parses the reply and caches each raw message that has content. updateFirstPullFlags then feeds
 * the cache to AppMessageManager and clears the first-pull flags in AppPreferences. One shared
 * instance reports the outcome to an optional listener.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责消息拉取、同步本地
 */
public class MessagePuller {

	// 回调接口
	private SyncCallback listener;

	public void setListener(SyncCallback listener) {
		this.listener = listener;
	}

	public void clearListener() {
		this.listener = null;
	}

	/**
	 * 同步结果回调
	 */
	public interface SyncCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * 静态内部类 单例模式
	 */
	private static class InstanceHolder {
		/**
		 * Created on the first getInstance call, when the holder class is loaded.
		 */
		static MessagePuller INSTANCE = new MessagePuller();

		private InstanceHolder() {
		}
	}

	public static MessagePuller getInstance() {
		return InstanceHolder.INSTANCE;
	}

	// 拉取结果：有新消息 / 无新消息
	private static final int CODE_HAS_MESSAGES = 13;
	private static final int CODE_NO_MESSAGES = 14;
	//message sync cache
	private ArrayList<HashMap<String, Object>> cachedMessages;


	/**
	 * 更新首次拉取标记
	 */
	private void updateFirstPullFlags(int responseCode) {
		// The manager is reset before any cached message is processed.
		AppMessageManager.getInstance().reset();
		boolean isFirstAnoPull = AppPreferences.getInstance().getBoolean("is_first_ano_pull", false);
		boolean isFirstLogPull = AppPreferences.getInstance().getBoolean("is_first_log_pull", false);

		switch (responseCode) {
			case CODE_HAS_MESSAGES:
				for (HashMap<String, Object> message : cachedMessages) {
					AppMessageManager.getInstance().processReceivedMessage(
						(String) message.get("message"), false, 2);
				}
				// Example: both flags true and the user logged in. The first test fails on login
				// status and the second clears only the login flag, leaving the anonymous flag
				// true.
				if (isFirstAnoPull &&
					LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
					AppPreferences.getInstance().putBoolean("is_first_ano_pull", false).applyChanges();
				} else if (isFirstLogPull) {
					AppPreferences.getInstance().putBoolean("is_first_log_pull", false).applyChanges();
				} else {
					AppPreferences.getInstance().putBoolean("is_first_ano_pull", false)
							.putBoolean("is_first_log_pull", false).applyChanges();
				}

				AppMessageManager.getInstance().flushPendingMessages();
				break;

			case CODE_NO_MESSAGES:
				// With no messages, a pending login flag clears both flags, while an anonymous
				// flag alone clears only itself.
				if (isFirstLogPull) {
					AppPreferences.getInstance().putBoolean("is_first_ano_pull", false).
							putBoolean("is_first_log_pull", false).applyChanges();
				} else if (isFirstAnoPull) {
					AppPreferences.getInstance().putBoolean("is_first_ano_pull", false).applyChanges();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * 启动同步
	 */
	public void startSync() {
		requestSync();
	}

	/**
	 * 请求接口同步
	 */
	public void requestSync() {
		// Reset before each request. A second call before a reply arrives means the earlier reply
		// fills this new list.
		cachedMessages = new ArrayList<>();
		long[] msgIds = AppDatabaseHelper.getInstance(
				LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID)
				.getLatestMessageIds();
		// msgIds must hold at least two entries; the first two are passed as the range sent to the
		// server.
		NetworkManager2.getInstance().getMessages(msgIds[0], msgIds[1], new ResponseListener());
	}


	class ResponseListener extends GenericVolleyListener<String> {

		@Override
		public void onResponse(String response) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				// Element 0 holds the status and element 1 a JSON string holding the message
				// array; only status 0 counts as success. A JSON error calls onFailure.
				if (ResponseDecoder.getStatus(jsonArray.getString(0)) == 0) {
					JSONArray messagesArray = new JSONArray(jsonArray.getString(1));
					// 数据是否有新消息
					if (messagesArray.length() > 0) {
						for (int i = 0; i < messagesArray.length(); ++i) {
							String message = messagesArray.getString(i);
							cacheMessage(message);
						}
						updateFirstPullFlags(CODE_HAS_MESSAGES);
					} else {
						updateFirstPullFlags(CODE_NO_MESSAGES);
					}
					if(listener != null) {
						listener.onSuccess();
					}
				} else {
					if(listener != null) {
						listener.onFailure();
					}
				}

			} catch (JSONException jsonException) {
				if(listener != null) {
					listener.onFailure();
				}
			}
		}

		@Override
		public void onError(VolleyError error) {

		}
	}

	/**
	 * 解析JSON
	 */
	private void cacheMessage(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// message_content不为空的时候才是有效数据
			if (jsonObject.isNull("message_content")) {
				return;
			}
			HashMap<String, Object> item = new HashMap<>();
			item.put("message", jsonStr);
			cachedMessages.add(item);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}
}
