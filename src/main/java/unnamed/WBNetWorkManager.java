/*
 * Wraps the app's whiteboard tutoring, payment, appointment, mistake-report and practice HTTP
 * endpoints, one method per call. Request methods build a FormRequest, or a MultipartRequest for
 * the image upload, from the API host constant plus a path, an HTTP method, parameters and the
 * caller's listener. They then queue it on the shared NetworkManager, so results reach the caller
 * only through that listener. Optional fields go through the builder's IfNotEmpty, IfNonZero and
 * IfNonNegative variants. Besides the log tag, the only state is the lazily created singleton.
 */
package unnamed;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WBNetWorkManager extends NetworkManagerBase{
	private static String logTag = "WBNetWorkManager";
	/**
	 * Holds the shared instance; AtomicReference lets getInstance publish it without a lock.
	 */
	private static final AtomicReference<WBNetWorkManager> instance = new AtomicReference<WBNetWorkManager>();

	public static WBNetWorkManager getInstance() {
		// Racing threads may each construct an instance, but compareAndSet lets only the first one
		// be stored. A losing thread loops, reads the stored instance and returns it, so every
		// caller ends up with the same object.
		for (;;) {
			WBNetWorkManager current = instance.get();
			if (current != null) {
				return current;
			}
			current = new WBNetWorkManager();
			if (instance.compareAndSet(null, current)) {
				return current;
			}
		}
	}

	/**
	 * Passes every argument unchanged to prepareConnect.
	 */
	public void checkTeacherAvailable(int teacherId,WhiteBoardExtraData extraData,int tutorEntryActivity,int configCode,GenericVolleyListener listeners){
		prepareConnect(teacherId, extraData, tutorEntryActivity, configCode, listeners);
	}

	public void prepareConnect(int teacherId,WhiteBoardExtraData extraData,int tutorEntryActivity,int configCode,GenericVolleyListener listeners){
		// A null extraData becomes a fresh default object, so the getter calls below do not
		// dereference null.
		if(extraData == null){
			extraData = new WhiteBoardExtraData();
		}
		// post_id is taken from extraData's end time and image_search_id from its start time.
		// These two are gated by putLongParamIfNonNegative, and confirm_code by
		// putIntParamIfNonZero.
		FormRequest request = (new FormRequest.Builder()).setUrl(ObtezoUtils.apiHost + "/white_board/wb_prepare_connect/")
										.setListeners(listeners)
										.addDefaultParams()
										.putIntParam("teacher_id", teacherId)
										.putIntParam("tutor_entry", extraData.getMode())
										.putLongParamIfNonNegative("post_id", extraData.getEndTime())
										.putLongParamIfNonNegative("image_search_id", extraData.getStartTime())
										.putIntParam("tutor_entry_activity", tutorEntryActivity)
										.putIntParamIfNonZero("confirm_code",configCode)
										.build();
		// Queuing is the last step; the method returns at once, and success or failure arrives
		// through the listener.
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getTeachers(int teacherType,
			String grade,String subject,int gender,int order,String source,
			String imageSearchId,String postId,
			int page,GenericVolleyListener listeners) {
		// Unlike getMixTeachers, gender and order go through the IfNonZero variant here, while
		// page and teacher_type are always put. Device id and terminal type are also added.
		FormRequest request = (new FormRequest.Builder()).setUrl(ObtezoUtils.apiHost + "/white_board/teachers/")
										.setListeners(listeners)
										.addDefaultParams()
										.addImei()
										.addTerminalType()
										.putIntParam("teacher_type", teacherType)
										.putParamIfNotEmpty("grade", grade)
										.putParamIfNotEmpty("subject", subject)
										.putIntParamIfNonZero("gender",gender)
										.putIntParamIfNonZero("order", order)
										.putIntParam("page", page)
										.putParamIfNotEmpty("source", source)
										.putParamIfNotEmpty("image_search_id", imageSearchId)
										.putParamIfNotEmpty("post_id", postId)
										.build();
		NetworkManager.getInstance().addRequest(request);
		
	}
	
	public void sendOnlineReminding(int teacherId, boolean onlineReminded, GenericVolleyListener listener){
		// onlineReminded true sends DELETE and false sends PUT, both to the same teacher-specific
		// URL.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/teacher/online_reminding/" + teacherId + "/")
				.setMethod(onlineReminded ? Method.DELETE : Method.PUT)
				.setListeners(listener).addDefaultParams().build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void queryTeacherStatus(List<Teacher> teacherList, GenericVolleyListener listener){
		StringBuilder builder = new StringBuilder();
		// A null or empty list returns at once, so no request is queued and the listener is never
		// called.
		if (teacherList == null || teacherList.size() == 0)
			return;
		
		// Joins user ids with commas and no trailing comma. Ids 3, 7 and 9 give "3,7,9", and a
		// single id 3 gives "3".
		for (int i=0; i<teacherList.size(); ++i){
			Teacher teacher = teacherList.get(i);
			if (teacherList.size() != 1 && i != teacherList.size() -1)
				builder.append(teacher.getUserId()).append(",");
			else
				builder.append(teacher.getUserId());
		}
		
		FormRequest request = (new FormRequest.Builder()).setUrl(ObtezoUtils.apiHost + "/white_board/teacher/status/")
										.setMethod(Method.GET)
										.setListeners(listener)
										.addDefaultParams()
										.putParamIfNotEmpty("user_ids", builder.toString())
										.build();
		NetworkManager.getInstance().addRequest(request);

	}
	
	public void informOnlineRandom(String grade, String subject, GenericVolleyListener listener) {
		// Besides default params, only the optional grade and subject are sent.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/teacher/inform_online/random/")
				.setListeners(listener)
				.addDefaultParams()
				.putParamIfNotEmpty("grade", grade)
				.putParamIfNotEmpty("subject", subject)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void informOnlinePrepare(int teacherId, GenericVolleyListener listener) {
		// The teacher id travels only in the URL path, with no body parameter.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/teacher/inform_online/prepare/" + teacherId + "/")
				.setListeners(listener)
				.addDefaultParams()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void pushInformOnline(int teacherId, String msgId, GenericVolleyListener listener) {
		// teacherId sits in the path, and msg_id is put through the IfNotEmpty variant.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/teacher/inform_online/push/" + teacherId + "/")
				.setListeners(listener)
				.addDefaultParams()
				.putParamIfNotEmpty("msg_id", msgId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getMixTeachers(String grade,int teacherNum,
			String subject,int gender,int order,GenericVolleyListener listeners){
		AppLog.logVerbose("getMixTeachersQuestion", "grade=" + grade 
				+ " subject" + subject + " gender="+ gender + " order=" + order);
		// gender, order and teacher_num are always put here, zero included, on a GET carrying
		// device id and terminal type.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/teachers/mix_list/")
				.setListeners(listeners).setMethod(Method.GET)
				.addDefaultParams()
				.addImei()
                .addTerminalType()
				.putParamIfNotEmpty("grade", grade)
				.putParamIfNotEmpty("subject", subject)
				.putIntParam("gender",gender)
				.putIntParam("order", order)
				.putIntParam("teacher_num",teacherNum)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

    public void getTeacherDetail(int userId,int eventTrigger,GenericVolleyListener listeners){
        // user_id and event_trigger are both always put, next to the device id.
        FormRequest request=(new FormRequest.Builder())
                .setUrl(ObtezoUtils.apiHost+"/white_board/wb_get_teacher_detail/")
                .setListeners(listeners)
                .addDefaultParams()
                .addImei()
                .putIntParam("user_id",userId)
                .putIntParam("event_trigger",eventTrigger)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

	public void submitTutorComment(int tutorRecordId,int commentType,
			String studentComment,int stars,int recommend,String commentTagIds,
            GenericVolleyListener listeners){
		// comment_tag_ids uses plain putParam, while student_comment uses the IfNotEmpty variant.
		// The stars argument goes out under the singular key star.
		FormRequest request= (new FormRequest.Builder())
        		.setUrl(ObtezoUtils.apiHost+"/white_board/wb_submit_tutor_comment/")
        		.setListeners(listeners)
        		.addDefaultParams()
        		.putIntParam("tutor_record_id", tutorRecordId)
        		.putIntParam("comment_type", commentType)
        		.putIntParam("recommend",recommend)
        		.putParamIfNotEmpty("student_comment", studentComment) 
        		.putIntParam("star",stars)
        		.putParam("comment_tag_ids", commentTagIds)
        		.build();
		NetworkManager.getInstance().addRequest(request);
	}


	public void smartCommendTeacher(String grade, String subject,int difficulty,int reconnect,GenericVolleyListener listeners) {
		// Any reconnect value other than 1 is sent as 0; for example, 2 becomes 0 and 1 stays 1.
		reconnect = (reconnect == 1) ? reconnect :0;
		// level is String.valueOf of an int, which is never an empty string, so the IfNotEmpty
		// call always puts it, 0 included.
		FormRequest request=(new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost+"/white_board/wb_smart_commend_teacher/")
				.setListeners(listeners)
				.addDefaultParams()
                .addTerminalType()
				.putParamIfNotEmpty("grade", grade)
				.putParamIfNotEmpty("subject",subject)
				.putParamIfNotEmpty("level",String.valueOf(difficulty))
				.putIntParam("reconnect",reconnect)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void smartCommendTeacherDefault(String grade, String subject,int level,GenericVolleyListener listeners) {
		// Uses reconnect 0, the same value smartCommendTeacher would pick for any input other than
		// 1.
		smartCommendTeacher(grade,subject,level,0,listeners);

	}
	public void submitQuestionImage(String imagePath,int tutorId,GenericVolleyListener listeners) {
		// The file at imagePath is attached as the pic part, with default fields and tutor_id
		// added as text fields.
		MultipartRequest request=(new MultipartRequest.Builder())
				.setUrl(ObtezoUtils.apiHost+ "/white_board/wb_submit_question_image/")
				.setListeners(listeners)
				.addFile("pic",imagePath)
				.addDefaultFields()
				.addField("tutor_id",String.valueOf(tutorId))
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getTutorRecords(int lastRecordId,GenericVolleyListener listeners) {
		// Like getAudioVideoInfo, this adds the playback version, and last_record_id is always
		// put.
		FormRequest request=(new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/wb_get_tutor_records/")
				.setListeners(listeners)
				.addDefaultParams()
                .addPlaybackVersion()
				.putIntParam("last_record_id",lastRecordId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getStudentComments(int userId, int commentType, long startTime,GenericVolleyListener listeners) {
		// startTime is sent as a long under the key comment_time.
		FormRequest request=(new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/wb_get_student_comments/")
				.setListeners(listeners)
				.addDefaultParams()
				.putIntParam("user_id", userId)
				.putIntParam("comment_type",commentType)
				.putLongParam("comment_time", startTime)
				.build();
		NetworkManager.getInstance().addRequest(request);		
	}

	public void getTeacherInfo(int teacherId, GenericVolleyListener listeners) {
		// teacherId goes out under the key user_id.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/wb_get_teacher_info/")
				.setListeners(listeners)
				.addDefaultParams()
				.putIntParam("user_id",teacherId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	/*****************************PAYMENT INTERFACES**********************************************/
	public void getConsumeRecords(int lastRecordTime,int lastAnswerRecordId,
			GenericVolleyListener listeners){
		// The int lastRecordTime is sent under last_record_id, alongside last_answer_record_id.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/consume_records/")
				.setListeners(listeners)
				.addDefaultParams()
				.putIntParam("last_record_id", lastRecordTime)
				.putIntParam("last_answer_record_id", lastAnswerRecordId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	} 
	
	public void getRechargeRecords(long lastRecordTime,GenericVolleyListener listeners) {
		// Unlike getConsumeRecords, the cursor here is a long sent under last_record_time.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost
						+ "/pay_interface/recharge_records/")
				.setListeners(listeners).addDefaultParams()
				.putLongParam("last_record_time", lastRecordTime).build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void useChargeCode(String chargeCode,GenericVolleyListener listeners){
		// charge_code_no goes through plain putParam rather than an IfNotEmpty variant.
		FormRequest request = (new FormRequest.Builder())
										.setUrl(ObtezoUtils.apiHost+ "/pay_interface/use_charge_code/")
										.setListeners(listeners).addDefaultParams()
										.putParam("charge_code_no", chargeCode)
										.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void preparePay(ChargeRequest pmRequest, GenericVolleyListener listener) {
		String url;
		// The null check must come before the switch, since switching on a null enum throws
		// NullPointerException. Here the listener, if there is one, gets a VolleyError instead,
		// and nothing is queued.
		if(pmRequest.getChannel() == null){
			if(listener!=null){
				listener.onError(new VolleyError("param error, NULL channel"));
			}
			AppLog.logVerbose(logTag, "preparePay, NULL channel");
			return ;
		}

		// Each handled channel only selects its own prepare-pay path; all of them share the
		// parameter set built below.
		switch (pmRequest.getChannel()) {
			case WECHAT:
				url = "/pay_interface/wx_prepare_pay/";
				break;
			case ALIPAY:
				url = "/pay_interface/ali_prepare_pay/";
				break;
			case WPAY:
				url = "/pay_interface/wpay_prepare_pay/";
				break;
			case CMB:
				url = "/pay_interface/cmb_prepare_pay/";
				break;
			case QQPAY:
                url = "/pay_interface/qq_prepare_pay/";
				break;
            case HUAWEI:
                url = "/pay_interface/hw_prepare_pay/";
                break;
		// Any other channel reports an unsupported-channel VolleyError to the listener and returns
		// without queuing a request.
		default:{
			if(listener!=null){
				listener.onError(new VolleyError("param error, unsupported channel " + pmRequest.getChannel()));
			}
			AppLog.logVerbose(logTag, "preparePay, unsupported channel " + pmRequest.getChannel());
			return;
		}
		}

		// The same coupon id is put twice, under live_course_coupon_id and coupon_id, each through
		// the IfNotEmpty variant. total_fee, source, charge_fee and newbie are always put.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + url)
				.setListeners(listener)
				.addDefaultParams()
				.putIntParam("total_fee", pmRequest.getTotalFee())
				.putIntParam("source", pmRequest.getSource())
				.putParamIfNotEmpty("record_id", pmRequest.getRecordId())
				.putIntParam("charge_fee", pmRequest.getChargeFee())
				.putIntParam("newbie", pmRequest.getNewbie())
				.putParamIfNotEmpty("live_course_coupon_id", pmRequest.getCouponId())
				.putParamIfNotEmpty("coupon_id", pmRequest.getCouponId())
                .putParamIfNotEmpty("entry_point",pmRequest.getEntryPoint())
				.build();
		NetworkManager.getInstance().addRequest(request);

	}
	
	/**
	 * 课程系列订单支付
	 * @param paymentId
	 * @param listener
	 */
	public void prepareSeriesOrderPayment(String paymentId, GenericVolleyListener listener) {
		// The {payment_id} placeholder is swapped through replaceAll, so payment id abc yields
		// .../series_orders/payments/abc/hw_prepare_pay/. Because paymentId is used as a regex
		// replacement string, a dollar sign or backslash in it is read by replacement rules.
		String url = "/white_board/appointment/student/series_orders/payments/{payment_id}/hw_prepare_pay/".replaceAll("\\{" + "payment_id" + "\\}", paymentId);
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + url)
				.setListeners(listener)
				.addDefaultParams()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getTutorRecordConsumeInfo(int tutorRecordId, GenericVolleyListener listener) {
		// Record id 12 gives the API host followed by /white_board/tutor_records/12/consume_info/.
		StringBuilder builder = new StringBuilder(ObtezoUtils.apiHost);
		builder.append("/white_board/tutor_records/").append(tutorRecordId).append("/consume_info/");
		FormRequest request = (new FormRequest.Builder())
				.setUrl(builder.toString())
				.setListeners(listener)
				.addDefaultParams()
				.addImei()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getRemainBalance(GenericVolleyListener listener) {
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/get_remain_balance/")
				.setListeners(listener).addDefaultParams().build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	/**
	 * Same shape as getRemainBalance, but against the get_remain_balance2 path.
	 */
	public void getRemainBalance2(GenericVolleyListener listener) {
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/get_remain_balance2/")
				.setListeners(listener).addDefaultParams().build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void tutorPay(int tutorRecordId, int redPacketId, GenericVolleyListener listener) {
		// tutorRecordId is sent twice, once in the URL path and once as the tutor_record_id
		// parameter, together with red_packet_id.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/tutor_records/" + tutorRecordId + "/tutor_pay/")
				.setListeners(listener).addDefaultParams()
				.putIntParam("tutor_record_id", tutorRecordId)
				.putIntParam("red_packet_id", redPacketId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

    public void prepayMessage(int amount, GenericVolleyListener listener){
        // amount goes out under the key choose_amount.
        FormRequest request = (new FormRequest.Builder())
                .setUrl(ObtezoUtils.apiHost + "/pay_interface/prepay_message/")
                .setListeners(listener).addDefaultParams()
                .putIntParam("choose_amount", amount)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

	public void shareRedPacket(int tutorRecordId, GenericVolleyListener listener) {
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/share_red_packet/")
				.setListeners(listener).addDefaultParams()
				.putIntParam("tutor_record_id", tutorRecordId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

    public void getAudioVideoInfo(int tutorId, GenericVolleyListener listeners) {
        // The argument named tutorId is sent as tutor_record_id, with the playback version added.
        FormRequest request=new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiHost + "/white_board/wb_get_audio_video_info/")
                .setListeners(listeners)
                .addDefaultParams()
                .addPlaybackVersion()
                .putIntParam("tutor_record_id", tutorId)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

	/*****************************PAYMENT INTERFACES**********************************************/
	public void getWhiteboardPackageRecords(int lastTime, GenericVolleyListener listener) {
		// lastTime goes out under last_record_id.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/whiteboard_package_records/")
                .setListeners(listener).addDefaultParams()
                .putIntParam("last_record_id", lastTime)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void activateWhiteBoardPackage(int orderId, GenericVolleyListener listener) {
		// orderId is sent under the key record_id.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/active_white_board_package/")
                .setListeners(listener).addDefaultParams()
                .putIntParam("record_id", orderId)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getAssignInfo(GenericVolleyListener listener) {
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/wb_get_assign_info/")
				.setListeners(listener).addDefaultParams().build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void assignTutor(String grade, String subject, int gender,
			int teacherLevel, WhiteBoardExtraData extraData, int requestCode,GenericVolleyListener listener) {

		// Defaults apply when extraData is null: tutor_entry 1, and -1 for post_id and
		// image_search_id, which the IfNonNegative calls below are given.
		int tutorEntry = 1;
		long postId = -1L;
		long imageSearchId = -1L;
		// As in prepareConnect, post_id takes extraData's end time and image_search_id its start
		// time.
		if (extraData != null) {
			tutorEntry = extraData.getMode();
			postId = extraData.getEndTime();
			imageSearchId = extraData.getStartTime();
		}
		// gender and level are always put; confirm_code goes through the IfNonZero variant with
		// requestCode.
		FormRequest request = (new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/wb_assign_tutor/")
				.setListeners(listener)
                .addDefaultParams()
                .addTerminalType()
				.putParamIfNotEmpty("grade", grade)
                .putParamIfNotEmpty("subject", subject)
                .putIntParam("gender", gender)
                .putIntParam("level", teacherLevel)
				.putIntParam("tutor_entry", tutorEntry)
				.putLongParamIfNonNegative("post_id", postId)
				.putLongParamIfNonNegative("image_search_id", imageSearchId)
				.putIntParamIfNonZero("confirm_code", requestCode)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	/*****************************PAYMENT INTERFACES**********************************************/

	public void getCoupons(int recordID, int couponCount, GenericVolleyListener listener) {
		// This is the only request built on apiHost2. recordID goes out as expired and couponCount
		// as expire_time.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost2 + "/api/live/v2/coupons")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addDefaultParams()
				.putIntParam("expired", recordID)
				.putIntParam("expire_time", couponCount)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	/*****************************CONNECT INFO**********************************************/
	/**
	 * get connect info
	 * @param preorderId
	 * @param listener
	 */
	public void getConnectInfo(String preorderId, GenericVolleyListener listener) {
		// preorderId is concatenated into the path as given, on a GET with default params and the
		// device id.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/preorder/" + preorderId + "/connect_info/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addDefaultParams()
				.addImei()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getObserveInfo(String preorderId, GenericVolleyListener listener) {
		// Same shape as getConnectInfo, with the path ending in observe_info/.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/preorder/" + preorderId + "/observe_info/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addDefaultParams()
				.addImei()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	/*****************************CONNECT INFO**********************************************/
	
	/*****************************Global Param for new interface**********************************************/
	public void getGlobalParam(GenericVolleyListener listener) {
		// Unlike most requests here, this GET adds no default or common params.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/global_param/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	/*****************************Payment record info**********************************************/
	public void getPaymentRecordInfo(String paymentRecordId, GenericVolleyListener listener) {
		// The payment record id is concatenated into the path, on a GET with default params and
		// the device id.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/pay_interface/records/" + paymentRecordId + "/info/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addDefaultParams()
				.addImei()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	/*****************************APPOINTMENT**********************************************/
	public void getAppointmentTeachers(GenericVolleyListener listener) {
		// Like getGlobalParam, this sends no default or common params.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/teachers/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void getTeacherSchedules(int teacherId, GenericVolleyListener listener) {
		// A GET with no default or common params, and the teacher id in the path.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/teachers/" + teacherId + "/schedules/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	
	public void bookSchedules(int teacherId, String startTimes, GenericVolleyListener listener) {
		// Same URL as getTeacherSchedules, but sent as a POST with common params and start_times.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/teachers/" + teacherId + "/schedules/")
				.setListeners(listener)
				.setMethod(Method.POST)
				.addCommonParams()
				.putParamIfNotEmpty("start_times", startTimes)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getTutorRecordCache(int tutorRecordId, GenericVolleyListener listener) {
		// Sends only platform=a, with no default or common params.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/tutor_records/" + tutorRecordId + "/cache/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.putParam("platform", "a")
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	/**
	 * The whiteboard data manager's name for getTutorRecordCache.
	 */
	public void cacheTutorRecord(int tutorRecordId, GenericVolleyListener listener) {
		getTutorRecordCache(tutorRecordId, listener);
	}

	/*****************************APPOINTMENT EVENT**********************************************/
	public void trackEvent(String action, String msg, GenericVolleyListener listener) {
		// action and msg go out under the plural keys actions and msgs, each through the
		// IfNotEmpty variant.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/event_tracking/")
				.setListeners(listener)
				.setMethod(Method.POST)
				.addCommonParams()
				.putParamIfNotEmpty("actions", action)
				.putParamIfNotEmpty("msgs", msg)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	/*****************************MISTAKE REPORT **********************************************/
	public void getMistakeReports(long startTime,long endTime,int grade,int subject,int page,int count,
									GenericVolleyListener listener) {
		// Only strictly positive values enter the map, and the rest are left out. For example,
		// grade 0 with subject 3 puts subject=3 and no grade.
		Map<String,String> params = new HashMap<String,String>();
		if(startTime>0)
			params.put("start_time",String.valueOf(startTime));
		if(endTime>0)
			params.put("end_time",String.valueOf(endTime));
		if(grade>0)
			params.put("grade",String.valueOf(grade));
		if(subject>0)
			params.put("subject",String.valueOf(subject));
		if(page>0)
			params.put("page",String.valueOf(page));
		if(count>0)
			params.put("count",String.valueOf(count));

		// putAll adds the filtered map, and no default or common params are added to this GET.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/mistake/reports")
				.setListeners(listener)
				.setMethod(Method.GET)
				.putAll(params)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void submitMistakeReport(int source,int grade,int subject,String imageSearchIdList,
										GenericVolleyListener listener) {
		// The name and telephone come from the shared UserInfo at the moment of the call.
		UserInfo userInfo = UserInfo.getInstance();
		// source, grade and subject are String.valueOf of ints, never empty strings, so the
		// IfNotEmpty calls always put them, 0 included.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/mistake/reports")
				.setListeners(listener)
				.setMethod(Method.POST)
				.addCommonParams()
				.putParamIfNotEmpty("source",String.valueOf(source))
				.putParamIfNotEmpty("grade",String.valueOf(grade))
				.putParamIfNotEmpty("subject",String.valueOf(subject))
				.putParamIfNotEmpty("image_search_id_list",imageSearchIdList)
				.putParamIfNotEmpty("user_name", userInfo.getName())
				.putParamIfNotEmpty("telephone_number", userInfo.getTelephone())
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	/*****************************KNOWLEDGE EVENT **********************************************/
	public void getKnowledgeHandouts(int subject, GenericVolleyListener listener) {
		// subject is String.valueOf of an int, so the IfNotEmpty call always puts it.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/white_board/handouts/knowledge/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addCommonParams()
				.putParamIfNotEmpty("subject",String.valueOf(subject))
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getHandoutChapters(String grades, int subject, GenericVolleyListener listener) {
		// grades goes through the IfNotEmpty variant, while subject, as a stringified int, is
		// always put.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/white_board/handouts/chapter/")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addCommonParams()
				.putParamIfNotEmpty("grades", grades)
				.putParamIfNotEmpty("subject", String.valueOf(subject))
				.build();
		NetworkManager.getInstance().addRequest(request);
	}
	public void getPractices(int idType, int pid, int grade, int subject, GenericVolleyListener listener) {
		// pid goes out as point_id, and grade and subject are stringified and put with plain
		// putParam.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/practice/practices")
				.setListeners(listener)
				.setMethod(Method.POST)
				.addCommonParams()
				.putIntParam("id_type",idType)
				.putIntParam("point_id", pid)
				.putParam("grade", String.valueOf(grade))
				.putParam("subject", String.valueOf(subject))
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void submitPractice(int practiceId, String questions, GenericVolleyListener listener) {
		// practice_id goes through the IfNonZero variant and questions through the IfNotEmpty one.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/practice/submits")
				.setListeners(listener)
				.setMethod(Method.POST)
				.addCommonParams()
				.putIntParamIfNonZero("practice_id", practiceId)
				.putParamIfNotEmpty("questions", questions)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getSubmits(int lastSubmitId, int sTimestamp, int eTimestamp, GenericVolleyListener listener) {
		// count is fixed at 20, while the submit id and both timestamps go through the IfNonZero
		// variant.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/practice/submits")
				.setListeners(listener)
				.setMethod(Method.GET)
				.addCommonParams()
				.putIntParamIfNonZero("submit_id", lastSubmitId)
				.putIntParamIfNonZero("count",20)
				.putIntParamIfNonZero("start_time",sTimestamp)
				.putIntParamIfNonZero("end_time",eTimestamp)
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getSubmitDetail(int submitId, GenericVolleyListener listener) {
		// The submit id is appended straight to the path, with no trailing slash.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/practice/submits/" + submitId)
				.setListeners(listener)
				.setMethod(Method.GET)
				.addCommonParams()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getSubmitByQuery(int queryId, GenericVolleyListener listener) {
		// The id is placed in the URL query string rather than the body, and the request uses PUT
		// on the same path that submitPractice posts to.
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiHost + "/api/practice/submits?submit_id=" + queryId)
				.setListeners(listener)
				.setMethod(Method.PUT)
				.addCommonParams()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	public void getPreorders(int category,String lastItemId,GenericVolleyListener listeners) {
		// playback_version is fixed at 1, and last_item_id goes through plain putParam.
		FormRequest request=(new FormRequest.Builder())
				.setUrl(ObtezoUtils.apiHost + "/white_board/appointment/student/preorders/")
				.setMethod(Method.GET)
				.putIntParam("category",category)
				.putParam("last_item_id",lastItemId)
                .putIntParam("playback_version",1)
				.setListeners(listeners)
				.addImei()
                .addCommonParams()
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

}
