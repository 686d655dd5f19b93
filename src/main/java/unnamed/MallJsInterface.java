/*
 * Exposes methods that JavaScript in a mall WebView can call to show a product dialog or to open
 * the question tab, the registration screen or the task screen. Bridge calls arrive off the UI
 * thread, so every method hands its work to the UI thread through runOnUiThread or webView.post
 * before touching the activity.
 */
package unnamed;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.UserTaskActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.MallItem;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interfaces provided to WebView to handle javascript events sent from Mall
 */
public class MallJsInterface extends WebViewCallbackHelper {
	private BackActionBarActivity activity;
	private int clickCount=0;

	public MallJsInterface(BackActionBarActivity activity, WebView webView) {
		super(webView);
		this.activity = activity;
	}
	/**
	 * show detail of an product
	 * @param str:str[0]:user_information,str[1]product_information
	 */
	@JavascriptInterface
	public void showDetail(String str){
		AppLog.logDebug("Mall","detail: "+str);
		try {
			// Expects a JSON array of two strings, each of which is itself a JSON object: user
			// data first, product data second.
			JSONArray detailArr=new JSONArray(str);
			//get user information
			String userInfoJson=detailArr.getString(0);
			//get item information
			String itemInfoJson=detailArr.getString(1);
			//parse user information
			JSONObject userInfo=new JSONObject(userInfoJson);
			// The value is not kept, but a missing or non-numeric "user_type" throws and ends the
			// call with no dialog.
			userInfo.getInt("user_type");
			//check which type to use
			int exchange;
			// Without an "exchange" field, the dialog mode defaults to 1.
			if(userInfo.has("exchange")){
				exchange=userInfo.getInt("exchange");
			}else{
				exchange=1;
			}
			//parse item information
			JSONObject itemInfo=new JSONObject(itemInfoJson);
			final MallItem item=new MallItem(itemInfo);
			final int mode=exchange;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// login is checked on every click
					if (ObtezoUtils.checkLoginOrRegister(activity)) {
						new DialogFactory.MallItemDialog(item, mode, activity).show();
					}
					// Counts every tap, including taps that failed the login check.
					clickCount++;
				}
			});
		} catch (Exception e) {
			// Any parse or construction error is printed, and the call returns without showing
			// anything.
			e.printStackTrace();
		}
	}
	@JavascriptInterface
	public void goToQuestionSquare() {
		AppLog.logDebug("MallActivity", "goto question square.");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Opens the main screen on the tab named for the square target, passed through the
				// TARGET_TAB extra.
				activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(ActivityRouter.TARGET_SQUARE)));
			}
		});
	}

	@JavascriptInterface
	public void login() {
		webView.post(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, RegisterActivity.class));
			}
		});
	}

	@JavascriptInterface
	public void goToUserTask() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ObtezoUtils.checkLoginOrRegister(activity)) {
					// Both task red points are flagged before the task screen opens, and only for
					// a logged-in user.
					RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_DAILY").setFlagged(true);
					RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_NOVICE").setFlagged(true);
					activity.startActivity(new Intent(activity, UserTaskActivity.class));
				}
			}
		});
	}
}
