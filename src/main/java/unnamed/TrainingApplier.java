/*
 * Applies for a live whiteboard session with one teacher and turns the server's answer into UI: a
 * whiteboard launch, a toast, or a dialog offering recharge, retry, another teacher or a smart
 * recommendation. startApply checks login and network, onResult shows a spinner and calls the
 * availability check, and handleApplyResult parses the status from the first JSON object. Most
 * outcomes then pass through the switch in resultCallback.onResult. The loadingDismissed and
 * recommendDismissed flags are cleared when a spinner is shown and set when it is dismissed, so
 * responses that arrive after the user closed the spinner are dropped.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RechargeCardsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WiseRecomActivtiy;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingApplier implements
		WhiteBoardDialogs.ResultCallback {

	/**
	 * Receives refresh, recharge and connected events; every notify helper checks it for null, so
	 * it may be null.
	 */
	private ApplyTrainingListener callback;
	private AnalyticsNameProvider payloadInfo;
	Context context;
	private WhiteBoardExtraData extraData;
	Teacher teacher;
	/**
	 * Saved by startApply so the retry buttons in the error and charge dialogs can resend the same
	 * request code.
	 */
	private int requestCode;
	/**
	 * Mode given at construction, which picks the busy-teacher handling in onResult: 1 means auto
	 * recommend, 2 means recharge plus the change dialog, and other values show only the change
	 * dialog. It is distinct from the mode argument of startApply, which is sent to the server.
	 */
	int mode;
	private ProgressDialog loadingDialog;
	private ProgressDialog recommendDialog;
	/**
	 * True once loadingDialog has been dismissed, either by the user or by hideLoading, and reset
	 * by showLoading; a response that arrives while it is true is ignored.
	 */
	boolean loadingDismissed = false;
	boolean recommendDismissed = false;
	TrainingStatusListener statusListener;
	/**
	 * Static, so every instance shares it; each constructor overwrites it with the teacher's
	 * getSubject value.
	 */
	public static String teacherName;
	Button actionButton;
	/**
	 * When set, choosing to change teacher opens a dialog whose button asks the callback to
	 * refresh.
	 */
	boolean showRefreshNote = false;
	String grade,subject;
	/**
	 * Second stage of the result pipeline: onStatus handles network or parse failures and onResult
	 * dispatches on a server status code.
	 */
	private WhiteBoardStatusHolder.StatusCallback resultCallback = new WhiteBoardStatusHolder.StatusCallback() {

		@Override
		public void onStatus(int status) {
			hideLoading();
			// Status 0 means no usable response (a Volley error or a null body); any other value
			// is shown as a system error.
			if (status == 0) {
				ToastUtils2.showLong("没有网络啦");
			} else {
				ToastUtils2.showLong("系统错误");
			}
		}

		// msg_remind is the JSON object taken from the second array element for status 212, and a
		// missing amount leaves 0. The pay listener and stat tracker are wired only when the
		// context is one of the three activities checked below.
		private void showCoinRecharge(String msg_remind) {
			try {
				JSONObject jo = new JSONObject(msg_remind);
				int amount = 0;
				if (jo.has("amount")) {
					amount = jo.getInt("amount");
				}
				DialogFactory.RechargeDialog dialog = new DialogFactory.RechargeDialog(context);
				if (context instanceof MainActivity) {
					MainActivity activity = (MainActivity) context;
					dialog.setPayListener(activity);
					dialog.setStatTracker(activity);
				}
				if (context instanceof TeachersSubActivity) {
					TeachersSubActivity activity = (TeachersSubActivity) context;
					dialog.setPayListener(activity);
					dialog.setStatTracker(activity);
				}
				if (context instanceof TeacherInfoActivity) {
					TeacherInfoActivity activity = (TeacherInfoActivity) context;
					dialog.setPayListener(activity);
					dialog.setStatTracker(activity);

				}
				// The same amount is set for both payment options.
				dialog.setWechatAmount(amount);
				dialog.setAlipayAmount(amount);
				dialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResult(int errorStatus, String result,
				WhiteBoardConnectInfo checkAvailable) {
			AppLog.logDebug("ApplyTrainingUtil", "errorStatus:" + errorStatus
					+ "");
			// Checked before hideLoading, because dismissing the spinner here sets the flag too; a
			// true value at this point means the user had already closed the spinner, so the
			// result is dropped.
			if (loadingDismissed) {
				AppLog.logDebug("ApplyTrainingUtil",
						"check train pre teacher has canceled...");
				return;
			} else {
				hideLoading();
			}

			switch (errorStatus) {
			case 0:
				// Success: the listener is told first, then the connect info is handed to the
				// whiteboard activity under the key connectInfo.
				notifyConnected();
				Bundle bundle = new Bundle();
				bundle.putParcelable("connectInfo", checkAvailable);
				Intent intent = new Intent();
				intent.setClass(context, AFTWhiteBoardActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);

				break;

			case 201:

				WhiteBoardDialogs.SelfBusyDialog
						.show(context);
				break;

				case 203:
				case 204:
					// 204 (teacher busy) maps to dialog status 2 and 203 (teacher just went
					// offline) maps to 3; for example, errorStatus 204 gives status 2.
					int status = errorStatus == 204 ? 2 : 3;
					// Both the toast and the failure notice happen only when a status listener is
					// set.
					if (statusListener!=null){
						if (errorStatus == 203){
							ToastUtils2.showLong("老师刚刚下线了...");
							statusListener.onApplyFailed();
						}else if (errorStatus == 204){
							ToastUtils2.showLong("老师忙碌中...");
							statusListener.onApplyFailed();
						}
					}

					// In mode 1, a busy result shows BusyStatusDialog while
					// SHOW_AUTO_RECOMMAND_DIALOG is true, its default. Any click clears that flag,
					// so later results follow SETTING_AUTO_RECOMMAND instead and go either to
					// smart recommendation or to the change-teacher dialog.
					if(mode == 1){
						if (AppPreferences.getInstance().getBoolean("SHOW_AUTO_RECOMMAND_DIALOG", true)) {
							BusyStatusDialog dialog = new BusyStatusDialog(context);
							dialog.setStatus(status);
							if (!TextUtils.isEmpty(teacher.getTeacherName())){
								dialog.setName(teacher.getTeacherName());
							}
							dialog.setListener(new BusyStatusDialog.OnAutoRecommendListener() {
								@Override
								public void onClick(boolean isChecked) {
									AppPreferences.getInstance().putBoolean("SHOW_AUTO_RECOMMAND_DIALOG", false).applyChanges();
									if (isChecked) {
										openWiseRecom(errorStatus, result);
									} else {
										showRechargeDialog(status);
									}
								}
							});
							dialog.show();
						} else {
							if (AppPreferences.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true)) {
								openWiseRecom(errorStatus, result);
							} else {
								showTeacherChangeDialog(status);
							}
						}
					}else{
						// Mode 2 asks the callback for recharge and still shows the change-teacher
						// dialog; other modes show only that dialog.
						if(mode == 2){
							showRechargeDialog(status);
						}
						showTeacherChangeDialog(status);
					}

				break;

			case 211:
				WhiteBoardDialogs.SelfBusySameDeviceDialog
						.show(context);
				break;
			// Here result is the amount object serialised by handleApplyResult, not a server
			// message.
			case 212: {
				showCoinRecharge(result);
			}
				break;
			case 205:
				// An unpaid record is pending, so the server text goes to NeedPayDialog with type
				// 1.
				AppLog.logDebug("ApplyTrainingUtil", "有未扣费记录, " + result);
				WhiteBoardDialogs.NeedPayDialog
						.show(context, 1,
								result);
				break;
			// showErrorDialog picks its buttons by code and shows nothing when result is empty.
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
			case 306:
				showErrorDialog(result, errorStatus);
				break;

			// Any other code, such as 208, which handleApplyResult forwards, gives a toast with
			// the code appended.
			default:
				ToastUtils2.showLong("服务器未知错误"+errorStatus);
				break;
			}

		}

		// Shows the busy-teacher dialog with two choices. One asks the server for a recommended
		// teacher for the stored grade and subject; the other closes the dialog and may offer a
		// refresh.
		private void showTeacherChangeDialog(final int status) {
			BusyTeacherDialog.showBusyDialog(context,
					status, teacher,
					actionButton,
					new BusyTeacherDialog.BusyDialogListener() {
						@Override
						public void onRecommendClick(
								final AlertDialog dialog, final Button recommend) {

							AppLog.logDebug("ApplyTrainingUtil",
									"推荐老师");


							showRecommendLoading();
							// The button is disabled and relabelled while the request runs;
							// showRecommendError and the cancelled branch of handleRecommendResult
							// restore it.
							recommend.setEnabled(false);
							recommend.setText(context.getResources().getString(R.string.recommending_teacher_btn));
							showRecommendLoading();
							WBNetWorkManager wbNetWorkManager = WBNetWorkManager.getInstance();
							// The response goes to handleRecommendResult; a Volley error hides the
							// spinner and restores the button with an error toast.
							wbNetWorkManager.smartCommendTeacher(grade, subject, -1, 0, new GenericVolleyListener<String>() {
								@Override
								public void onResponse(String result) {
									handleRecommendResult(result,dialog,recommend);
								}

								@Override
								public void onErrorResponse(VolleyError error) {

									hideRecommendLoading();
									showRecommendError(recommend,"");
								}
							});

						}

						@Override
						public void onChangeClick(AlertDialog dialog,
												  View view) {
							dialog.dismiss();
							AppLog.logDebug("ApplyTrainingUtil",
									"改变老师, flagIfShowNeedFressWhenError:"
											+ showRefreshNote + "");
							if (showRefreshNote) {
								SimpleDialog simpleDialog = new SimpleDialog(context);
								simpleDialog.setTitle(context.getResources().getString(R.string.teacher_need_refress_note));
								simpleDialog.setPositiveButton(context.getResources().getString(R.string.teacher_need_refress_btn_text_refress), new SimpleDialog.DialogButtonListener() {
									@Override
									public void onClick(Dialog dialog) {
										dialog.dismiss();
										notifyRefresh();
									}
								});
								simpleDialog.createDialog().show();
							}
						}
					});
		}

		private void showRecommendError(Button recommend,String result) {
			ToastUtils2.showLong(context.getResources().getString(R.string.smart_recommend_teacher_error_toast));
			AppLog.logDebug("TrainingSmartRecommend", "smart recommend error, " + result);
			recommend.setEnabled(true);
			recommend.setText(context.getResources().getString(R.string.recommend_teacher));
		}

		// Checks the cancel flag first, then expects a JSON array whose first string
		// ResponseDecoder turns into a status. Only status 0 with complete connect info launches
		// the whiteboard. A null body, a parse error, incomplete info or any other status restores
		// the button through showRecommendError.
		public void handleRecommendResult(String result, AlertDialog dialog, Button recommend) {
			AppLog.logDebug("TrainingSmartRecommendTeacher", "deal result:" + result);
			if (recommendDismissed) {
				AppLog.logDebug("TrainingSmartRecommendTeacher",
						"smart recommend teacher has canceled...");
				recommend.setEnabled(true);
				recommend.setText(context.getResources().getString(R.string.recommend_teacher));
				return;
			}
			hideRecommendLoading();
			try{
				if(result!=null){
					JSONArray result_arr=new JSONArray(result);
					int resout_type_status = ResponseDecoder.getStatus(result_arr.getString(0));
					AppLog.logDebug("TrainingSmartRecommendTeacher", "TrainingSmartRecommendTeacher resout status:" + resout_type_status);
					if (resout_type_status == 0) {
						// The busy dialog is closed before the info is checked, so an incomplete
						// reply leaves it closed with only the error toast.
						dialog.dismiss();
						WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
						connectInfo.parseInfoList(result);
						if(connectInfo.isComplete()){
							Bundle bundle = new Bundle();
							bundle.putParcelable("connectInfo", connectInfo);
							Intent intent = new Intent();
							intent.setClass(context, AFTWhiteBoardActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else {
							AppLog.logVerbose("TrainingSmartRecommendTeacher", "返回数据格式出错");
							showRecommendError(recommend,result);
							return;
						}
					} else {
						showRecommendError(recommend,result);
					}
				}else{
					showRecommendError(recommend,result);
				}
			}catch(Exception ex){
				AppLog.logVerbose("TrainingSmartRecommendTeacher", "error, "
						+ ex);
				showRecommendError(recommend,result);
				return;
			}

		}

	};

	/**
	 * Stores the inputs and builds both spinners. Neither spinner can be closed by touching
	 * outside, but their dismiss listeners set the matching flag however they close. curTeacher
	 * must not be null, since its subject is read here.
	 */
	public TrainingApplier(Context context,int mode,Button actionButton,
						   Teacher curTeacher, WhiteBoardExtraData extraData,String grade,String subject,
						   boolean showRefreshNote, ApplyTrainingListener callback) {
		this.mode = mode;
		this.context = context;
		this.actionButton = actionButton;
		this.teacher = curTeacher;
		this.extraData = extraData;

		this.showRefreshNote = showRefreshNote;
		this.callback = callback;
		this.grade = grade;
		this.subject = subject;

		loadingDialog = new ProgressDialog(context);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(context
				.getString(R.string.prepare_loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						loadingDismissed = true;
					}
				});

		recommendDialog = new ProgressDialog(context);
		recommendDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		recommendDialog.setMessage(context
				.getString(R.string.recomending_teacher));
		recommendDialog.setCanceledOnTouchOutside(false);
		recommendDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						recommendDismissed = true;
					}
				});
		teacherName = curTeacher.getSubject();
	}

	public void setListener(TrainingStatusListener listener){
		statusListener = listener;
	}


	/**
	 * Does nothing unless the login check passes. With mode 0 and a network type other than 2, the
	 * WiFi dialog is shown with this as its callback, which later calls onResult; otherwise
	 * onResult runs at once. A retry from an error dialog passes the status as mode, for example
	 * 304, so it skips the warning.
	 */
	public void startApply(AnalyticsNameProvider info, int onResult,int mode) {
		this.requestCode = onResult;
		if (ObtezoUtils.checkLoginOrRegister(context)) {
			// network type 2 skips the mobile network warning
			if(CurrentNetworkState.getNetworkType(context)!=2&&mode==0){
				WhiteBoardDialogs.WifiToastDialog.show(context, this, requestCode);
			}else{
				onResult(requestCode, mode);
			}
		}
	}

	@Override
	public void onResult(int requestCode, int mode) {
		showLoading();
		WBNetWorkManager.getInstance().checkTeacherAvailable(
				teacher.getUserId(), extraData,
				requestCode, mode,
				new GenericVolleyListener<String>() {
					@Override
					public void onResponse(String result) {
						handleApplyResult(result);
					}
					@Override
					public void onErrorResponse(VolleyError error) {
						resultCallback
								.onStatus(0);
					}
				});
	}

	/**
	 * Reads status (default -1) and msg from the first object of the response array. Status 0
	 * needs complete connect info, and 202 and 307 are handled here after the cancel check. 201,
	 * 203, 204, 205, 208, 211 and 300 to 306 are passed on with msg, and 212 passes on the second
	 * array element. Anything else, or any exception, becomes onStatus(1).
	 */
	private void handleApplyResult(String result) {
		int status;
		if (result == null) {
			resultCallback.onStatus(0);
		} else {
			try {
				JSONArray result_arr = new JSONArray(result);
				JSONObject result_obj = result_arr.getJSONObject(0);
				status = result_obj.optInt("status", -1);
				String message = result_obj.optString("msg","");
				AppLog.logDebug("TrainingAvalableTask", "status:" + status);
				if (status == 0) {
					WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
					// parseInfoList is given the whole response text, not only the first object.
					connectInfo.parseInfoList(result);
					if (connectInfo.isComplete()) {
						resultCallback.onResult(0, "", connectInfo);
					} else {
						AppLog.logVerbose("TrainingAvalableTask", "系统返回数据不合法");
						resultCallback
								.onStatus(1);
						return;
					}

				} else if (status == 202) {
					// For 202, once the spinner is hidden, an optional package_remind object may
					// toast its message and open its recharge_url in the in-app browser; without
					// that object nothing is shown.
					if (loadingDismissed) {
						AppLog.logDebug("ApplyTrainingUtil",
								"check train pre teacher has canceled...");
						return;
					} else {
						hideLoading();

						// 判断余额的错误信息
						if(result_obj.has("package_remind")){
							JSONObject remind = result_obj.optJSONObject("package_remind");
							if(remind!=null&&context!=null){
								if(remind.has("message")){
									ToastUtils2.showLong(remind.optString("message"));
								}
								if(remind.has("recharge_url")){
									String recharge_url=remind.optString("recharge_url");
									Intent intent = new Intent(context, BrowserNewActivity.class);
									intent.putExtra("TARGET_URL", recharge_url);
									context.startActivity(intent);
								}

							}
						}
					}
				} else if (status == 203
						|| status == 204
						|| status == 201
						|| status == 205
						|| status == 208
						|| status == 211) {
					resultCallback.onResult(status, message, null);
				} else if (status == 212) {
					// 212 needs a second array element that carries the amount; a one-element
					// array only produces a format-error toast.
					if (result_arr.length() > 1) {
						JSONObject amountInfo = (JSONObject) result_arr.get(1);
						resultCallback.onResult(status, amountInfo.toString(), null);
					} else {
						ToastUtils2.showLong("返回数据格式错误");
					}
				} else if (status >= 300 && status <= 306) {
					//提示过期
					resultCallback.onResult(status, message, null);
				} else if (status == 307) {
					// 弹出充值框
					if (loadingDismissed) {
						AppLog.logDebug("ApplyTrainingUtil",
								"check train pre teacher has canceled...");
						return;
					} else {
						hideLoading();
						// The recharge_url field is used when present, otherwise null is passed.
						showChargeDialog(message, status,
								result_obj.has("recharge_url")?result_obj
										.optString("recharge_url"):null);
					}
				} else {
					AppLog.logVerbose("TrainingAvalableTask", "error, :"
							+ status);
					resultCallback
							.onStatus(1);
				}
			} catch (Exception e) {
				AppLog.logVerbose("TrainingAvalableTask", "error, :" + e);
				resultCallback
						.onStatus(1);
			}
		}
	}

	/**
	 * Clears the dismissed flag before showing, so a new request is not treated as cancelled
	 * because of the previous dismissal.
	 */
	private void showLoading() {
		loadingDismissed = false;
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Dismisses only if the spinner is showing; the dismiss listener then sets loadingDismissed.
	 */
	final void hideLoading() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Same pattern as showLoading, but for the recommendation spinner and recommendDismissed.
	 */
	final void showRecommendLoading() {
		recommendDismissed = false;
		if (!recommendDialog.isShowing()) {
			recommendDialog.show();
		}
	}

	final void hideRecommendLoading() {
		if (recommendDialog.isShowing()) {
			recommendDialog.dismiss();
		}
	}

	final void notifyRefresh() {
		if (callback != null) {
			callback.onRefresh();
		}
	}
	private void showRechargeDialog(int status) {
		if (callback != null) {
			callback.showRecharge(teacher, status);
		}
	}
	final void notifyConnected() {
		if (callback != null) {
			callback.onConnected();
		}
	}

	/**
	 * Implemented by the host; showRecharge receives the busy dialog status, 2 or 3, as its mode
	 * argument.
	 */
	public interface ApplyTrainingListener {
		void onRefresh();
		void showRecharge(Teacher teacher,int mode);
		void onConnected();
	}

	/**
	 * For 300, 301, 304 and 306, the positive button opens RechargeCardsActivity and the negative
	 * button retries. For 302, 303 and 305, positive retries and negative only closes. Retries
	 * call startApply with the stored requestCode and the status as mode.
	 */
	private void showErrorDialog(String result, final int errorStatus) {
		if (!TextUtils.isEmpty(result)) {
			SimpleDialog simpleDialog = new SimpleDialog(context);
			simpleDialog.setTitle(result);
			if (errorStatus == 304
					|| errorStatus == 301
					|| errorStatus == 306
					|| errorStatus == 300) {
				simpleDialog.setPositiveButton(context.getResources().getString(R.string.apply_training_dialog_activation), new SimpleDialog.DialogButtonListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						Intent intent = new Intent(context, RechargeCardsActivity.class);
						TrainingApplier.this.context.startActivity(intent);
					}
				});
				simpleDialog.setNegativeButton(context.getResources().getString(R.string.apply_training_dialog_submit), new SimpleDialog.DialogButtonListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						startApply(payloadInfo, requestCode, errorStatus);
					}
				});
			} else {
				simpleDialog.setPositiveButton(context.getResources().getString(R.string.apply_training_dialog_submit), new SimpleDialog.DialogButtonListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						startApply(payloadInfo, requestCode, errorStatus);
					}
				});
				simpleDialog.setNegativeButton(context.getResources().getString(R.string.apply_training_dialog_cancel), new SimpleDialog.DialogButtonListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
			}
			simpleDialog.createDialog().show();
		}
	}



	/**
	 * For status 307: the negative button retries with 307 as the mode, and the positive button
	 * opens rechargeUrl in the browser activity. An empty message shows nothing.
	 */
	private void showChargeDialog(String result, final int errorStatus, final String rechargeUrl) {
		if (!TextUtils.isEmpty(result)) {
			SimpleDialog simpleDialog = new SimpleDialog(context);
			simpleDialog.setTitle(result);
			simpleDialog.setNegativeButton(context.getResources().getString(R.string.apply_training_dialog_submit), new SimpleDialog.DialogButtonListener() {
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					startApply(payloadInfo, requestCode, errorStatus);
				}
			});
			simpleDialog.setPositiveButton(context.getResources().getString(R.string.apply_training_dialog_goto_charge), new SimpleDialog.DialogButtonListener() {
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					Intent intent = new Intent(context, BrowserNewActivity.class);
					intent.putExtra("TARGET_URL", rechargeUrl);
					context.startActivity(intent);
				}
			});
			simpleDialog.createDialog().show();
		}
	}

	/**
	 * Casts context to Activity, so it must be one. The busy status and message travel with grade
	 * and subject, and the result returns to the activity under request code 1000.
	 */
	private void openWiseRecom(int status,String result){
		Intent wiseRecom = new Intent(context,
				WiseRecomActivtiy.class);
		wiseRecom.putExtra("status", status);
		wiseRecom.putExtra("tip", result);
		wiseRecom.putExtra("subject", subject);
		wiseRecom.putExtra("grade", grade);
		((Activity)context).startActivityForResult(wiseRecom,1000);
	}

	/**
	 * Maps curFraction to a ChargeActivity.activeInstances value before launching it with the
	 * extra data; for example, 1 gives 4 and 3 gives 2. Unlisted values leave the static field
	 * unchanged.
	 */
	private void openCharge(int curFraction) {

		switch (curFraction) {
			case 1:
				ChargeActivity.activeInstances = 4;
				break;

			case 2:
				ChargeActivity.activeInstances = 3;
				break;

			case 3:
				ChargeActivity.activeInstances = 2;
				break;

			case 4:
				ChargeActivity.activeInstances = 5;
				break;

			case 10:
				ChargeActivity.activeInstances = 11;
				break;

			case 11:
				ChargeActivity.activeInstances = 12;
				break;

			case 12:
				ChargeActivity.activeInstances = 13;
				break;

		}
		Bundle bundle = new Bundle();
		bundle.putParcelable("wbExtraData", extraData);
		Intent intent = new Intent(context, ChargeActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

}
