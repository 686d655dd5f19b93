/*
 * Stores the auth token and reacts to the server's WWW-Authenticate header. The header value is a
 * JSON object, and its status decides the action: 1 carries a new token to save, and -2 starts a
 * silent re-login with the stored credentials. Two entry points read the header, one from OkHttp
 * Headers and one from a plain map. Two matching checks report -1 or -2 as an auth error. Token
 * reads and writes share the class lock.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
	private static final String TAG = "TokenManager";
	private static final String AUTH_HEADER = "WWW-Authenticate";
	
	public static synchronized String getToken() {
		// Returns null when no token is stored.
		String token = AppPreferences.getInstance().getCookieString("TOKEN", null);
		AppLog.logDebug(TAG, "get token");
		return token;
	}
	
	public static synchronized void saveToken(String token) {
		AppLog.logDebug(TAG, "save token");
		AppPreferences.getInstance().putCookieString("TOKEN", token).applyChanges();
	}

	/**
	 * The token is stored under Authorization as is, and it is null when none is saved.
	 */
	public static synchronized Map getAuthHeaders() {
		HashMap headers = new HashMap<>();
		headers.put("Authorization", getToken());
		return headers;
	}
	
	public static void handleHeaders(Headers headers) {
		// Every matching header is handled, with names compared ignoring case. The map variant
		// below looks up only the exact key.
		for (int i = 0; i < headers.size(); i++) {
			if (headers.name(i).equalsIgnoreCase(AUTH_HEADER)) {
				handleChallenge(headers.value(i));
			}
		}
	}

	public static void handleHeadersMap(Map<String, String> headers) {
		if (headers != null) {
			String authStatus = headers.get(AUTH_HEADER);
			handleChallenge(authStatus);
		}
	}

	private static void handleChallenge(String challenge) {
		// Empty or missing values do nothing. Non-JSON text reads as status 1000 and falls to the
		// default case.
		if (!TextUtils.isEmpty(challenge)) {
			int responseCode = ResponseDecoder.getStatus(challenge);
			switch (responseCode) {
			case 1: // Logined
				try {
					JSONObject jsonObject = new JSONObject(challenge);
					// A status 1 challenge without a token field is only logged, and the old token
					// stays.
					saveToken(jsonObject.getString("token"));
					AppLog.logDebug(TAG, "token received");
				} catch (JSONException e) {
					AppLog.logVerbose(TAG, "Parse token error: " + e);
				}
				break;
			case -2: // Auth fail
				reLogin();
				break;
			default:
			}
		}
	}

	public static boolean hasAuthError(Headers headers) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.name(i).equalsIgnoreCase(AUTH_HEADER)) {
				int responseCode = ResponseDecoder.getStatus(headers.value(i));
				AppLog.logDebug(TAG, "status" + responseCode);
				// The first matching header that reports -1 or -2 ends the scan with true.
				if (responseCode == -2 || responseCode == -1)
					return true;
			}
		}
		return false;
	}

	public static boolean hasAuthErrorInMap(Map<String, String> headers) {
		if (headers != null) {
			String authStatus = headers.get(AUTH_HEADER);
			if (!TextUtils.isEmpty(authStatus)) {
				int responseCode = ResponseDecoder.getStatus(authStatus);
				AppLog.logDebug(TAG, "status" + responseCode);
				return responseCode == -2 || responseCode == -1;
			}
		}

		return false;
	}

    public static void reLogin() {
        String id = AppPreferences.getInstance().getString("USER_ID", "");
        String password = AppPreferences.getInstance().getString("PASSWORD", "");
        // Without a stored id and password, or without a network, nothing is sent and no login
        // callback fires.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(password) && CurrentNetworkState.isNetworkAvailable()) {
            LoginApi.getInstance().login(id, password, new ReloginResponseListener(), new ReloginErrorListener());
        }
    }

    static class ReloginResponseListener implements VolleyCallbacks.ResponseListener<String> {
        @Override
        public void onResponse(String response) {
            int status = ResponseDecoder.getFirstStatus(response);
            if (status == 0) {
                LeshangxueApplication.getGlobalContext().onLoginSuccess();
            } else { // 登录失败
                // Only statuses 2 and 4 erase the stored credentials, which stops later re-logins.
                // Other failures keep them for another try.
                if (status == 2 || status == 4) {
                    AppPreferences.getInstance().removeKey("USER_ID").removeKey("PASSWORD").applyChanges();
                }
                LeshangxueApplication.getGlobalContext().onLoginFailed();
            }
        }
    }

    static class ReloginErrorListener implements VolleyCallbacks.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            LeshangxueApplication.getGlobalContext().onLoginFailed();
        }
    }
}
