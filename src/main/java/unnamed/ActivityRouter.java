/*
 * Turns a numeric target id, taken from a push or a system message, into an explicit Intent for
 * one screen and starts it. getActivityClass picks the Activity class, and getTabName picks a
 * label that goes into the TARGET_TAB extra, so ids that share MainActivity differ only by that
 * label. startTarget holds the launch behind a login check when the extras ask for one.
 * openMessage and openMessageFromActivity build the extras from a MessageSystem's fields and then
 * resolve its target the same way. Unknown ids fall back to MainActivity with the search label.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtezo.zuoyeshenqi.afanti.activity.BonusActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MessageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyNewWalletActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyTraingActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QualityCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersDiscoveryActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.UserTaskActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewFriendsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * 根据Push推送的Target信息路由到不同的Activity
 */
public class ActivityRouter {
	
	/**
	 * Target ids as they arrive in payloads; ids 17 and 33 to 43 are handled further down by
	 * number only.
	 */
	public static final int TARGET_SEARCH = 12;
	public static final int TARGET_MINE = 14;
	public static final int TARGET_PERSONALITY = 15;
	public static final int TARGET_DISCUSS_BOARD = 18;
	public static final int TARGET_QUESTION_HISTORY = 19;
	public static final int TARGET_SQUARE = 20;
	public static final int TARGET_USER_TASK = 23;
	public static final int TARGET_FRIENDS = 24;
	public static final int TARGET_MESSAGE = 26;
	public static final int TARGET_BROWSER = 27;
	public static final int TARGET_ACTIVITY_28 = 28;
	public static final int TARGET_TUTOR = 30;
	public static final int TARGET_WALLET = 31;
	public static final int TARGET_TRAINING = 32;

	/**
	 * Maps a target id to the Activity to open. Search, square, tutor, mine, 40 and any unlisted
	 * id all resolve to MainActivity, so what it shows depends on the TARGET_TAB label. For
	 * example, 14 gives MainActivity with the mine label.
	 */
	public static Class<?> getActivityClass(int target) {
		switch (target) {
			case TARGET_SEARCH:
				return MainActivity.class;
			case TARGET_DISCUSS_BOARD:
				return QuestionDiscusBoardActivity.class;
			case TARGET_QUESTION_HISTORY:
				return QuestionHistoryActivity.class;
			case TARGET_SQUARE:
				return MainActivity.class;
			case TARGET_PERSONALITY:
				return PersonalityDetailActivity.class;
			case TARGET_USER_TASK:
				return UserTaskActivity.class;
			case TARGET_FRIENDS:
				return ViewFriendsActivity.class;
			case TARGET_MESSAGE:
				return MessageActivity.class;
			case TARGET_BROWSER:
				return BrowserNewActivity.class;
			case TARGET_TUTOR:
				return MainActivity.class;
			case TARGET_MINE:
				// 我的
				return MainActivity.class;
			case TARGET_TRAINING:
				// The training target opens its own screen only when AppStartupManager reports the
				// whiteboard as shown; otherwise it falls back to MainActivity.
				if(AppStartupManager.getInstance().isWhiteboardShown()) {
					return MyTraingActivity.class;
				}
				return MainActivity.class;
			case TARGET_WALLET:
				return MyNewWalletActivity.class;
			case 33:
				return MyNewWalletActivity.class;
			case 34:
				return ChargeActivity.class;
			case 35:
				return QualityCourseActivity.class;
			case 36:
				return ChatActivity.class;
			case 37:
				return TeachersSubActivity.class;
			case 38:
				return TeacherInfoActivity.class;
			case 39:
				return BonusActivity.class;
			case 40:
				return MainActivity.class;
			case 41:
				return TeachersDiscoveryActivity.class;
			case 42:
				return EvaluationTeacherActivity.class;
			case 43:
				return WhiteBoardPlaybackActivity.class;
			default:
				return MainActivity.class;
		}
	}

	/**
	 * Gives the label stored in TARGET_TAB. Six ids have a case here. Every other id, including
	 * ones with their own Activity such as 27, gets the same label as TARGET_SEARCH.
	 */
	public static String getTabName(int target) {
		String name;
		switch (target) {
		case TARGET_SEARCH:
			name = "搜题";
			break;
		case TARGET_TUTOR:
			name = "辅导";
			break;
		case TARGET_SQUARE:
			name = "广场";
			break;
		case TARGET_MINE:
			name = "我的";
			break;
		case TARGET_MESSAGE:
			name = "消息";
			break;
		case 40:
			name = "直播";
			break;
		default:
			name = "搜题";
		}
		return name;
	}

	/**
	 * 启动Target指定的Activity
	 * 
	 * @param context
	 *            启动Activity的Context
	 * @param targetID
	 *            要启动Activity的ID
	 */
	public static void startTarget(final Context context, final int targetID, final Bundle extras) {
		// extras must not be null, because getBoolean is called on it directly. With NEED_LOGIN
		// set, the launch happens only when checkLoginOrRegister returns true; otherwise nothing
		// is started.
		if (extras.getBoolean("NEED_LOGIN", false)) {
			if (ObtezoUtils.checkLoginOrRegister(context)) {
				startActivityInternal(context, targetID, extras);
			}
		} else {
			startActivityInternal(context, targetID, extras);
		}
	}

	private static void startActivityInternal(final Context context, final int targetID, final Bundle extras) {
		int target = targetID;
		// Id 17 is routed as TARGET_BROWSER for both the class and the label, while the check for
		// 37 below still uses the id as passed in.
		if (targetID == 17) {
			target = TARGET_BROWSER;
		}

		Intent intent = new Intent(context, getActivityClass(target));
		// TARGET_TAB is set before the caller's extras are merged, so a TARGET_TAB key inside
		// extras replaces the computed label.
		intent.putExtra("TARGET_TAB", getTabName(target));
		intent.putExtras(extras);
		// wbExtraData is passed along only when launching 37 from an Activity. If the current
		// Intent has no wbExtraData, the key is still put, with a null value.
		if (targetID == 37 && context instanceof Activity) {
			// 传递当前页面的白板数据
			Intent currentIntent = ((Activity) context).getIntent();
			WhiteBoardExtraData wbExtraData = currentIntent.getParcelableExtra("wbExtraData");
			Bundle bundle = new Bundle();
			bundle.putParcelable("wbExtraData",wbExtraData);
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	/**
	 * from activity open message
	 */
	public static void openMessageFromActivity(MessageItem message, Activity context) {
		// Only messages of type 1 are opened; any other type returns without starting anything. A
		// type-1 item must be a MessageSystem or the cast throws ClassCastException.
		if(message.getType()==1){
			MessageSystem messageSystem = (MessageSystem) message;
			int targetId = messageSystem.getTargetActivityId();
			long postId = messageSystem.getRelatedPostId();
			String targetUrl = messageSystem.getTargetUrl();

			// activity 之间传递数据
			Bundle bundle = new Bundle();
			// MESSAGE_ID carries the message's own inherited postId. POST_ID carries relatedPostId
			// and is added only when that value is above 0, so a relatedPostId of 0 leaves POST_ID
			// out.
			bundle.putLong("MESSAGE_ID", message.getPostId());
			bundle.putInt("SHARE_FROM", 1);
			if (postId > 0) {
				bundle.putLong("POST_ID", postId);
			}
			if (targetUrl != null) {
				bundle.putString("TARGET_URL", targetUrl);
			}
			if (targetId == TARGET_BROWSER) {
				// 分享参数
				bundle.putString("SHARE_TITLE", messageSystem.getShareTitle());
				bundle.putString("SHARE_CONTENT", messageSystem.getShareContent());
				bundle.putString("SHARE_TARGET_URL", messageSystem.getShareTargetUrl());
				bundle.putString("SHARE_IMAGE", messageSystem.getShareImage());
				bundle.putBoolean("SHARE_ABLE", messageSystem.getShare() == 1);
				bundle.putInt(ReportKeys.adRefKey, 3);
			}
			Intent intent = new Intent(context, getActivityClass(targetId)).putExtras(bundle);
			intent.putExtra("TARGET_TAB", getTabName(targetId));
			// Ids 30 to 32 inclusive (tutor, wallet, training) get a newly constructed
			// WhiteBoardExtraData.
			if(targetId >= TARGET_TUTOR && targetId <= TARGET_TRAINING){
				intent.putExtra("wbExtraData", new WhiteBoardExtraData());
			}
			// Either branch starts the same Activity. When postId is above 0, the three extras are
			// written onto the intent again with the values the bundle already carries.
			if (postId > 0) {
				intent.putExtra("POST_ID", postId);
				intent.putExtra("SHARE_FROM", 1);
				intent.putExtra("MESSAGE_ID", messageSystem.getPostId());
				context.startActivity(intent);
			}else{
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 打开消息系统消息
	 * @param message
	 */
	public static void openMessage(MessageItem message, Context context){
		// Always passes false, so no FLAG_ACTIVITY_NEW_TASK is added and the given Context has to
		// be able to start an Activity without it.
		openMessageInternal(message,false,context);
	}

	/**
	 * Builds the same extras as openMessageFromActivity but has no type check, so message must be
	 * a MessageSystem or the cast throws. It also adds feed_id, and can add
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private static void openMessageInternal(MessageItem message, boolean needAddFlag,Context context)
	{
		MessageSystem messageSystem = (MessageSystem) message;
		int targetId = messageSystem.getTargetActivityId();
		long postId = messageSystem.getRelatedPostId();
		String targetUrl = messageSystem.getTargetUrl();

		// activity 之间传递数据
		Bundle bundle = new Bundle();
		bundle.putLong("MESSAGE_ID", message.getPostId());
		bundle.putInt("SHARE_FROM", 1);
		if (postId > 0) {
			bundle.putLong("POST_ID", postId);
		}
		if (targetUrl != null) {
			bundle.putString("TARGET_URL", targetUrl);
		}
		if (targetId == TARGET_BROWSER) {
			// 分享参数
			bundle.putString("SHARE_TITLE", messageSystem.getShareTitle());
			bundle.putString("SHARE_CONTENT", messageSystem.getShareContent());
			bundle.putString("SHARE_TARGET_URL", messageSystem.getShareTargetUrl());
			bundle.putString("SHARE_IMAGE", messageSystem.getShareImage());
			bundle.putBoolean("SHARE_ABLE", messageSystem.getShare() == 1);
			bundle.putInt(ReportKeys.adRefKey, 3);
		}
		Intent intent = new Intent(context, getActivityClass(targetId)).putExtras(bundle);
		intent.putExtra("TARGET_TAB", getTabName(targetId));
		if(targetId >= TARGET_TUTOR && targetId <= TARGET_TRAINING){
			intent.putExtra("wbExtraData", new WhiteBoardExtraData());
		}
		// A feedId of 0 means target_activity_args carried no feed id, so the extra is left out.
		if (messageSystem.getFeedId() != 0) {
			intent.putExtra("feed_id", messageSystem.getFeedId());
		}
		if(needAddFlag) {
			// Android requires a new task when the context starting an Activity is not itself an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (postId > 0) {
			intent.putExtra("POST_ID", postId);
			intent.putExtra("SHARE_FROM", 1);
			intent.putExtra("MESSAGE_ID", messageSystem.getPostId());
			context.startActivity(intent);

		}else{
			context.startActivity(intent);
		}
	}
}
