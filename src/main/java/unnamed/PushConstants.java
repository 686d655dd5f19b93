/*
 * Holds intent action names and extra keys used to pass push and login messages around the app;
 * the KEY values name fields such as method, error code, message and content.
 */
package unnamed;

public class PushConstants {
	public static final String ACTION_MESSAGE = "com.baiud.pushdemo.action.MESSAGE";
	protected static final String KEY_ACCESS_TOKEN = "access_token";


	protected static final String ACTION_LOGIN = "com.baidu.pushdemo.action.LOGIN";
	public static final String ACTION_RESPONSE = "bccsclient.action.RESPONSE";
	public static final String ACTION_SHOW_MESSAGE = "bccsclient.action.SHOW_MESSAGE";
	public static final String KEY_METHOD = "method";
	public static final String KEY_ERRCODE = "errcode";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_CONTENT = "content";
}
