/*
 * Holds everything needed to join a whiteboard session: the student's SIP credentials, the
 * teacher's profile, a socket address, tutoring-record settings and an optional package reminder.
 * One of three parsers fills these blocks from a server JSON string: parseInfoList reads a
 * status-prefixed array, parseDataInfo reads a status/data envelope, and parseInfo reads a bare
 * object. isComplete then checks that the four required blocks are present and usable. The object
 * and every nested block implement Parcelable, so a parsed result can be passed between Android
 * components and rebuilt field by field on the other side.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parse method replaces a block only when its key is present, so calling several parsers, or
 * one parser twice, on the same instance merges results: blocks absent from later input keep their
 * earlier values.
 */
public class WhiteBoardConnectInfo implements Parcelable {

    /**
     * All five block fields start as null and stay null until a parser sees the matching key or a
     * Parcel supplies them, so callers must null-check or rely on isComplete.
     */
    public OwnInfo ownInfo;
    public TeacherInfo teacherInfo;
    public SocketInfo socketInfo;
    public TutorInfo tutorInfo;
    /**
     * Only parseInfoList fills packageRemind; parseDataInfo and parseInfo never touch it, so it
     * can stay null even when every other block is set.
     */
    public PackageRemind packageRemind;

    public TeacherInfo getTeacherInfo() {
        return teacherInfo;
    }

    public TutorInfo getTutorInfo() {
        return tutorInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ownInfo,flags);
        dest.writeParcelable(teacherInfo,flags);
        dest.writeParcelable(socketInfo,flags);
        dest.writeParcelable(tutorInfo,flags);
        dest.writeParcelable(packageRemind,flags);
    }

    /**
     * Android finds this static field by reflection to rebuild instances, so its name and its
     * public static final modifiers cannot change.
     */
    public static final Creator<WhiteBoardConnectInfo> CREATOR = new Creator<WhiteBoardConnectInfo>() {
        @Override
        public WhiteBoardConnectInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        // Reads the five blocks in the same order writeToParcel wrote them; each uses its own
        // class loader so the nested CREATOR can be resolved, and a block written as null comes
        // back as null.
        public WhiteBoardConnectInfo readFromParcel(Parcel in) {
            WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
            connectInfo.ownInfo = in.readParcelable(OwnInfo.class.getClassLoader());
            connectInfo.teacherInfo = in.readParcelable(TeacherInfo.class.getClassLoader());
            connectInfo.socketInfo = in.readParcelable(SocketInfo.class.getClassLoader());
            connectInfo.tutorInfo = in.readParcelable(TutorInfo.class.getClassLoader());
            connectInfo.packageRemind = in.readParcelable(PackageRemind.class.getClassLoader());

            return connectInfo;
        }

        @Override
        public WhiteBoardConnectInfo[] newArray(int size) {
            // Used by the framework when it unparcels arrays; the array elements start as null.
            return newArrayOfSize(size);
        }

        public WhiteBoardConnectInfo[] newArrayOfSize(int size){
            return new WhiteBoardConnectInfo[size];
        }
    };

    /**
     * Expects a JSON array whose element 0 holds the status and whose later elements each hold one
     * or more info blocks, for example
     * [{"status":0},{"socket_info":{...}},{"teacher_info":{...}}]. Any JSONException, from the
     * root parse or from a block key whose value is not an object, stops the loop and is only
     * printed, so blocks parsed before the failure stay assigned and later ones are skipped.
     */
    public void parseInfoList(String infoList) {
        try {
            JSONArray rootArray = new JSONArray(infoList);
            if (rootArray != null &&  rootArray.length() > 0) {
                // the first element carries the status, the following ones carry the info blocks
                JSONObject statusObj =  rootArray.optJSONObject(0);
                // A status key that is missing or not 0 skips every block and leaves all fields
                // untouched; optInt turns a non-numeric status into 0.
                if (statusObj.has("status") && statusObj.optInt("status") == 0) {
                    // Starts at 1 because index 0 is the status object; an array of length 1
                    // therefore parses nothing even when status is 0.
                    for (int i = 1; i < rootArray.length(); i++) {
                        JSONObject jsonObject = rootArray.optJSONObject(i);
                        // A fresh SocketInfo is assigned as soon as the key is seen, before its
                        // content is read, so an empty socket_info object still leaves a non-null
                        // block with ip null and port 0.
                        if (jsonObject.has("socket_info")) {
                            socketInfo = new SocketInfo();
                            // getJSONObject throws when the value is not an object, which jumps to
                            // the outer catch and abandons the remaining elements.
                            JSONObject socketObj = jsonObject.getJSONObject("socket_info");
                            if (socketObj != null) {
                                // The has() guards keep Java defaults for missing keys: null for
                                // strings and 0 for ints, which isValid and isAddressValid later
                                // treat as unusable.
                                if (socketObj.has("ip")) socketInfo.socketIp = socketObj.optString("ip");
                                if (socketObj.has("port")) socketInfo.socketPort = socketObj.optInt("port");
                            }
                        }

                        // If two elements both carry student_info, the later one wins because each
                        // hit builds a new OwnInfo.
                        if (jsonObject.has("student_info")) {
                            ownInfo = new OwnInfo();
                            JSONObject ownObj = jsonObject.getJSONObject("student_info");
                            if (ownObj != null) {
                                if (ownObj.has("sip_user_name")) ownInfo.sipUserName = ownObj.optString("sip_user_name");
                                if (ownObj.has("sip_password")) ownInfo.sipPassword = ownObj.optString("sip_password");
                                if (ownObj.has("sip_domain")) ownInfo.sipDomain = ownObj.optString("sip_domain");
                                // optInt falls back to 0 when the value cannot be read as a
                                // number, so a malformed user_id ends up equal to a missing one.
                                if (ownObj.has("wb_status")) ownInfo.wbStatus = ownObj.optInt("wb_status");
                                if (ownObj.has("user_id")) ownInfo.userId = ownObj.optInt("user_id");
                                if (ownObj.has("session_id")) ownInfo.sessionId = ownObj.optString("session_id");
                            }
                        }

                        // The teacher block copies its fields one key at a time; the same
                        // key-to-field mapping is repeated in parseDataInfo and parseInfo, so a
                        // new teacher field has to be added in all three places.
                        if (jsonObject.has("teacher_info")) {
                            teacherInfo = new TeacherInfo();
                            JSONObject teacherObj = jsonObject.getJSONObject("teacher_info");
                            if (teacherObj != null) {
                                if (teacherObj.has("user_id")) teacherInfo.userId = teacherObj.optInt("user_id");
                                if (teacherObj.has("user_name")) teacherInfo.userName = teacherObj.optString("user_name");
                                if (teacherObj.has("user_photo_url")) teacherInfo.photoUrl = teacherObj.optString("user_photo_url");
                                if (teacherObj.has("subject")) teacherInfo.subject = teacherObj.optString("subject");
                                if (teacherObj.has("sip_uri")) teacherInfo.sipUri = teacherObj.optString("sip_uri");
                                if (teacherObj.has("wb_status")) teacherInfo.wbStatus = teacherObj.optInt("wb_status");
                                if (teacherObj.has("room")) teacherInfo.room = teacherObj.optString("room");
                                if (teacherObj.has("session")) teacherInfo.session = teacherObj.optString("session");
                                if (teacherObj.has("grade_range")) teacherInfo.gradeRange = teacherObj.optString("grade_range");
                                if (teacherObj.has("word")) teacherInfo.word = teacherObj.optString("word");
                                // star, levelType and gender are numeric; a JSON string such as
                                // "4" is still accepted because optInt coerces numeric strings.
                                if (teacherObj.has("star")) teacherInfo.star = teacherObj.optInt("star");
                                if (teacherObj.has("price")) teacherInfo.price = teacherObj.optString("price");
                                if (teacherObj.has("price_unit")) teacherInfo.priceUnit = teacherObj.optString("price_unit");
                                if (teacherObj.has("original_price")) teacherInfo.originalPrice = teacherObj.optString("original_price");
                                if (teacherObj.has("original_price_unit")) teacherInfo.originalPriceUnit = teacherObj.optString("original_price_unit");
                                if (teacherObj.has("level")) teacherInfo.level = teacherObj.optString("level");
                                if (teacherObj.has("level_type")) teacherInfo.levelType = teacherObj.optInt("level_type");
                                if (teacherObj.has("gender")) teacherInfo.gender = teacherObj.optInt("gender");
                                if (teacherObj.has("comment_tag")) teacherInfo.commentTag = teacherObj.optString("comment_tag");

                                // The inner try keeps a malformed user_tags value from reaching
                                // the outer catch, so the rest of the info array is still parsed
                                // and only userTag stays null.
                                try {
                                    if (teacherObj.has("user_tags")){
                                        // getString returns the value's text whether user_tags
                                        // arrives as a real array or as a string holding array
                                        // JSON, and re-parsing that text handles both forms.
                                        JSONArray tagArray = new JSONArray(teacherObj.getString("user_tags"));
                                        if (tagArray.length() > 0) {
                                            // Only the first tag is kept; extra tags are ignored
                                            // and an empty array leaves userTag null. The element
                                            // is again read as text and re-parsed, so it may be an
                                            // object or a string of object JSON.
                                            String userTagJson = tagArray.getString(0);
                                            JSONObject tagObj = new JSONObject(userTagJson);
                                            // getString throws if name or image_urls is missing,
                                            // which drops the whole tag rather than building one
                                            // with a null part.
                                            teacherInfo.userTag = new User.Tag(tagObj.getString("name"), tagObj.getString("image_urls"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A tutor_info block replaces any earlier TutorInfo; because tutorRecordId
                        // defaults to 0, a block without tutor_record_id still passes hasRecordId.
                        if (jsonObject.has("tutor_info")) {
                            tutorInfo = new TutorInfo();
                            JSONObject tutorObj = jsonObject.getJSONObject("tutor_info");
                            if (tutorObj != null) {
                                if (tutorObj.has("tutor_record_id")) tutorInfo.tutorRecordId = tutorObj.optInt("tutor_record_id");
                                if (tutorObj.has("image_url")) tutorInfo.imageUrl = tutorObj.optString("image_url");
                                if (tutorObj.has("heartbeat")) tutorInfo.heartbeat = tutorObj.optInt("heartbeat");
                                if (tutorObj.has("heartbeat_check")) tutorInfo.heartbeatCheck = tutorObj.optInt("heartbeat_check");
                                if (tutorObj.has("tutor_use_red_packet")) tutorInfo.tutorUseRedPacket = tutorObj.optInt("tutor_use_red_packet");
                                if (tutorObj.has("tutor_red_packet_remind")) tutorInfo.redPacketRemind = tutorObj.optString("tutor_red_packet_remind");
                                // canned_replies is read only by this parser; parseDataInfo and
                                // parseInfo leave cannedReplies null. getJSONArray throws on a
                                // non-array value, which ends the whole parse through the outer
                                // catch.
                                if (tutorObj.has("canned_replies")) {
                                    tutorInfo.cannedReplies = new ArrayList<String>();
                                    JSONArray cannedArray = tutorObj.getJSONArray("canned_replies");
                                    for (int j = 0; j < cannedArray.length(); ++j) {
                                        // getString converts non-string elements to text, so
                                        // [1,"ok"] yields the strings "1" and "ok".
                                        tutorInfo.cannedReplies.add(cannedArray.getString(j));
                                    }
                                }
                            }
                        }

                        // Unlike the other blocks, these keys are not guarded by has(), so missing
                        // message fields become empty strings rather than null, and a missing
                        // use_package becomes 0.
                        if (jsonObject.has("package_remind")) {
                            packageRemind = new PackageRemind();
                            JSONObject packageRemindObj = jsonObject.getJSONObject("package_remind");
                            if (packageRemindObj != null) {
                                packageRemind.remindMessage = packageRemindObj.optString("message");
                                packageRemind.rechargeUrl = packageRemindObj.optString("recharge_url");
                                packageRemind.usePackage = packageRemindObj.optInt("use_package");
                                packageRemind.quitMessage = packageRemindObj.optString("quit_message");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object such as {"status":0,"data":{...}} where data holds the blocks by key. It
     * does not read package_remind or canned_replies but does read lesson_name, and any
     * JSONException stops parsing with earlier blocks kept.
     */
    public void parseDataInfo(String infoData) {
        try {
            JSONObject rootObj = new JSONObject(infoData);
            // The -1 fallback makes a missing status count as failure, so only an explicit 0
            // continues.
            int errorCode = rootObj.optInt("status",-1);
            if (errorCode == 0) {
                // getJSONObject throws when data is missing or not an object; the catch below then
                // leaves every field as it was.
                JSONObject dataObj = rootObj.getJSONObject("data");
                // Each block here uses the same guards and field mapping as in parseInfoList, so a
                // block whose value is not an object aborts every block after it in this order.
                if (dataObj.has("socket_info")) {
                    socketInfo = new SocketInfo();
                    JSONObject socketObj = dataObj.getJSONObject("socket_info");
                    if (socketObj != null) {
                        if (socketObj.has("ip")) socketInfo.socketIp = socketObj.optString("ip");
                        if (socketObj.has("port")) socketInfo.socketPort = socketObj.optInt("port");
                    }
                }

                if (dataObj.has("student_info")) {
                    ownInfo = new OwnInfo();
                    JSONObject ownObj = dataObj.getJSONObject("student_info");
                    if (ownObj != null) {
                        if (ownObj.has("sip_user_name")) ownInfo.sipUserName = ownObj.optString("sip_user_name");
                        if (ownObj.has("sip_password")) ownInfo.sipPassword = ownObj.optString("sip_password");
                        if (ownObj.has("sip_domain")) ownInfo.sipDomain = ownObj.optString("sip_domain");
                        if (ownObj.has("wb_status")) ownInfo.wbStatus = ownObj.optInt("wb_status");
                        if (ownObj.has("user_id")) ownInfo.userId = ownObj.optInt("user_id");
                        if (ownObj.has("session_id")) ownInfo.sessionId = ownObj.optString("session_id");
                    }
                }

                // user_tags handling matches parseInfoList: only the first tag is used, and a bad
                // tag is caught locally so the tutor block is still read.
                if (dataObj.has("teacher_info")) {
                    teacherInfo = new TeacherInfo();
                    JSONObject teacherObj = dataObj.getJSONObject("teacher_info");
                    if (teacherObj != null) {
                        if (teacherObj.has("user_id")) teacherInfo.userId = teacherObj.optInt("user_id");
                        if (teacherObj.has("user_name")) teacherInfo.userName = teacherObj.optString("user_name");
                        if (teacherObj.has("user_photo_url")) teacherInfo.photoUrl = teacherObj.optString("user_photo_url");
                        if (teacherObj.has("subject")) teacherInfo.subject = teacherObj.optString("subject");
                        if (teacherObj.has("sip_uri")) teacherInfo.sipUri = teacherObj.optString("sip_uri");
                        if (teacherObj.has("wb_status")) teacherInfo.wbStatus = teacherObj.optInt("wb_status");
                        if (teacherObj.has("room")) teacherInfo.room = teacherObj.optString("room");
                        if (teacherObj.has("session")) teacherInfo.session = teacherObj.optString("session");
                        if (teacherObj.has("grade_range")) teacherInfo.gradeRange = teacherObj.optString("grade_range");
                        if (teacherObj.has("word")) teacherInfo.word = teacherObj.optString("word");
                        if (teacherObj.has("star")) teacherInfo.star = teacherObj.optInt("star");
                        if (teacherObj.has("price")) teacherInfo.price = teacherObj.optString("price");
                        if (teacherObj.has("price_unit")) teacherInfo.priceUnit = teacherObj.optString("price_unit");
                        if (teacherObj.has("original_price")) teacherInfo.originalPrice = teacherObj.optString("original_price");
                        if (teacherObj.has("original_price_unit")) teacherInfo.originalPriceUnit = teacherObj.optString("original_price_unit");
                        if (teacherObj.has("level")) teacherInfo.level = teacherObj.optString("level");
                        if (teacherObj.has("level_type")) teacherInfo.levelType = teacherObj.optInt("level_type");
                        if (teacherObj.has("gender")) teacherInfo.gender = teacherObj.optInt("gender");
                        if (teacherObj.has("comment_tag")) teacherInfo.commentTag = teacherObj.optString("comment_tag");

                        try {
                            if (teacherObj.has("user_tags")){
                                JSONArray tagArray = new JSONArray(teacherObj.getString("user_tags"));
                                if (tagArray.length() > 0) {
                                    String userTagJson = tagArray.getString(0);
                                    JSONObject tagObj = new JSONObject(userTagJson);
                                    teacherInfo.userTag = new User.Tag(tagObj.getString("name"), tagObj.getString("image_urls"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Each hit builds a new TutorInfo, so fields from an earlier parse, cannedReplies
                // included, are lost when this key is present.
                if (dataObj.has("tutor_info")) {
                    tutorInfo = new TutorInfo();
                    JSONObject tutorObj = dataObj.getJSONObject("tutor_info");
                    if (tutorObj != null) {
                        if (tutorObj.has("tutor_record_id")) tutorInfo.tutorRecordId = tutorObj.optInt("tutor_record_id");
                        if (tutorObj.has("image_url")) tutorInfo.imageUrl = tutorObj.optString("image_url");
                        if (tutorObj.has("heartbeat")) tutorInfo.heartbeat = tutorObj.optInt("heartbeat");
                        if (tutorObj.has("heartbeat_check")) tutorInfo.heartbeatCheck = tutorObj.optInt("heartbeat_check");
                        if (tutorObj.has("tutor_use_red_packet")) tutorInfo.tutorUseRedPacket = tutorObj.optInt("tutor_use_red_packet");
                        if (tutorObj.has("tutor_red_packet_remind")) tutorInfo.redPacketRemind = tutorObj.optString("tutor_red_packet_remind");
                        // lesson_name is read here and in parseInfo but not in parseInfoList.
                        if (tutorObj.has("lesson_name")) tutorInfo.lessonName = tutorObj.optString("lesson_name");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads blocks straight from the root object with no status check, so any valid JSON object is
     * accepted and only the blocks it names are changed. Blocks are read in a fixed order, which
     * matters for student_info and user_info.
     */
    public void parseInfo(String info) {
        try {
            JSONObject rootObj = new JSONObject(info);
            // A root that is not a JSON object throws in the constructor above and leaves the
            // instance unchanged.
            if (rootObj.has("socket_info")) {
                socketInfo = new SocketInfo();
                JSONObject socketObj = rootObj.getJSONObject("socket_info");
                if (socketObj != null) {
                    if (socketObj.has("ip")) socketInfo.socketIp = socketObj.optString("ip");
                    if (socketObj.has("port")) socketInfo.socketPort = socketObj.optInt("port");
                }
            }

            if (rootObj.has("student_info")) {
                ownInfo = new OwnInfo();
                JSONObject ownObj = rootObj.getJSONObject("student_info");
                if (ownObj != null) {
                    if (ownObj.has("sip_user_name")) ownInfo.sipUserName = ownObj.optString("sip_user_name");
                    if (ownObj.has("sip_password")) ownInfo.sipPassword = ownObj.optString("sip_password");
                    if (ownObj.has("sip_domain")) ownInfo.sipDomain = ownObj.optString("sip_domain");
                    if (ownObj.has("wb_status")) ownInfo.wbStatus = ownObj.optInt("wb_status");
                    if (ownObj.has("user_id")) ownInfo.userId = ownObj.optInt("user_id");
                    if (ownObj.has("session_id")) ownInfo.sessionId = ownObj.optString("session_id");
                }
            }

            // Same teacher mapping and first-tag rule as the other two parsers.
            if (rootObj.has("teacher_info")) {
                teacherInfo = new TeacherInfo();
                JSONObject teacherObj = rootObj.getJSONObject("teacher_info");
                if (teacherObj != null) {
                    if (teacherObj.has("user_id")) teacherInfo.userId = teacherObj.optInt("user_id");
                    if (teacherObj.has("user_name")) teacherInfo.userName = teacherObj.optString("user_name");
                    if (teacherObj.has("user_photo_url")) teacherInfo.photoUrl = teacherObj.optString("user_photo_url");
                    if (teacherObj.has("subject")) teacherInfo.subject = teacherObj.optString("subject");
                    if (teacherObj.has("sip_uri")) teacherInfo.sipUri = teacherObj.optString("sip_uri");
                    if (teacherObj.has("wb_status")) teacherInfo.wbStatus = teacherObj.optInt("wb_status");
                    if (teacherObj.has("room")) teacherInfo.room = teacherObj.optString("room");
                    if (teacherObj.has("session")) teacherInfo.session = teacherObj.optString("session");
                    if (teacherObj.has("grade_range")) teacherInfo.gradeRange = teacherObj.optString("grade_range");
                    if (teacherObj.has("word")) teacherInfo.word = teacherObj.optString("word");
                    if (teacherObj.has("star")) teacherInfo.star = teacherObj.optInt("star");
                    if (teacherObj.has("price")) teacherInfo.price = teacherObj.optString("price");
                    if (teacherObj.has("price_unit")) teacherInfo.priceUnit = teacherObj.optString("price_unit");
                    if (teacherObj.has("original_price")) teacherInfo.originalPrice = teacherObj.optString("original_price");
                    if (teacherObj.has("original_price_unit")) teacherInfo.originalPriceUnit = teacherObj.optString("original_price_unit");
                    if (teacherObj.has("level")) teacherInfo.level = teacherObj.optString("level");
                    if (teacherObj.has("level_type")) teacherInfo.levelType = teacherObj.optInt("level_type");
                    if (teacherObj.has("gender")) teacherInfo.gender = teacherObj.optInt("gender");
                    if (teacherObj.has("comment_tag")) teacherInfo.commentTag = teacherObj.optString("comment_tag");

                    try {
                        if (teacherObj.has("user_tags")) {
                            JSONArray tagArray = new JSONArray(teacherObj.getString("user_tags"));
                            if (tagArray.length() > 0) {
                                String userTagJson = tagArray.getString(0);
                                JSONObject tagObj = new JSONObject(userTagJson);
                                teacherInfo.userTag = new User.Tag(tagObj.getString("name"), tagObj.getString("image_urls"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Same tutor mapping as parseDataInfo, including lesson_name and excluding
            // canned_replies.
            if (rootObj.has("tutor_info")) {
                tutorInfo = new TutorInfo();
                JSONObject tutorObj = rootObj.getJSONObject("tutor_info");
                if (tutorObj != null) {
                    if (tutorObj.has("tutor_record_id")) tutorInfo.tutorRecordId = tutorObj.optInt("tutor_record_id");
                    if (tutorObj.has("image_url")) tutorInfo.imageUrl = tutorObj.optString("image_url");
                    if (tutorObj.has("heartbeat")) tutorInfo.heartbeat = tutorObj.optInt("heartbeat");
                    if (tutorObj.has("heartbeat_check")) tutorInfo.heartbeatCheck = tutorObj.optInt("heartbeat_check");
                    if (tutorObj.has("tutor_use_red_packet")) tutorInfo.tutorUseRedPacket = tutorObj.optInt("tutor_use_red_packet");
                    if (tutorObj.has("tutor_red_packet_remind")) tutorInfo.redPacketRemind = tutorObj.optString("tutor_red_packet_remind");
                    if (tutorObj.has("lesson_name")) tutorInfo.lessonName = tutorObj.optString("lesson_name");
                }
            }

            // Runs after student_info and builds a new OwnInfo, so when both keys are present this
            // one wins and the SIP user name, password and domain become null, which makes
            // ownInfo.isValid() and isComplete() false. With only user_info present, ownInfo
            // carries just userId and sessionId.
            if (rootObj.has("user_info")) {
                ownInfo = new OwnInfo();
                JSONObject userObj = rootObj.getJSONObject("user_info");
                if (userObj != null) {
                    if (userObj.has("user_id")) ownInfo.userId = userObj.optInt("user_id");
                    if (userObj.has("session_id")) ownInfo.sessionId = userObj.optString("session_id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The null checks come first so the short-circuit && never calls a method on a missing block.
     * For example, a socket block with ip "h" and port 0 fails, and so does an OwnInfo with userId
     * 5 and an empty sipPassword; a TutorInfo with record id 0 passes.
     */
    public boolean isComplete() {
        return ownInfo != null && teacherInfo != null && socketInfo != null && tutorInfo != null
                && ownInfo.isValid() && teacherInfo.hasUserId() && socketInfo.isAddressValid() && tutorInfo.hasRecordId();
    }

    /**
     * Shared by the nested static classes; a null string and a zero-length string both count as
     * empty, but a string of spaces does not.
     */
    private static boolean isEmpty(String str) {
        return str== null || str.length() == 0;
    }

    //WhiteBoard信息
    public static class OwnInfo implements Parcelable {
        /**
         * sipUserName, sipPassword, sipDomain, sessionId and a positive userId are all needed for
         * isValid.
         */
        public String sipUserName;
        public  String sipPassword;
        public  String sipDomain;
        /**
         * Stored as received; nothing shown here reads it.
         */
        public  int wbStatus;
        public int userId;
        public String sessionId;
        /**
         * None of the three parsers writes extraInfo, so it is null unless other code sets it or
         * it arrives through a Parcel.
         */
        public String extraInfo;
        /** Set locally by the class entry (STUDENT or PARENTS), never parsed. */
        public String role;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sipUserName);
            dest.writeString(sipPassword);
            dest.writeString(sipDomain);
            dest.writeInt(wbStatus);
            dest.writeInt(userId);
            dest.writeString(sessionId);
            dest.writeString(extraInfo);
            dest.writeString(role);
        }

        public static final Creator<OwnInfo> CREATOR = new Creator<OwnInfo>() {
            @Override
            public OwnInfo createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            // Mirrors writeToParcel: five strings and two ints in matching positions, ending with
            // extraInfo and role.
            public OwnInfo readFromParcel(Parcel in) {
                OwnInfo own = new OwnInfo();
                own.sipUserName = in.readString();
                own.sipPassword = in.readString();
                own.sipDomain = in.readString();
                own.wbStatus = in.readInt();
                own.userId = in.readInt();
                own.sessionId = in.readString();
                own.extraInfo = in.readString();
                own.role = in.readString();
                return own;
            }

            @Override
            public OwnInfo[] newArray(int size) {
                return newArrayOfSize(size);
            }

            public OwnInfo[] newArrayOfSize(int size){
                return new OwnInfo[size];
            }
        };

        /**
         * userId must be strictly positive, so the default 0 from a missing user_id fails; an
         * empty sessionId also fails even when all SIP fields are present.
         */
        public boolean isValid() {
            return !isEmpty(sipUserName) && !isEmpty(sipPassword) && !isEmpty(sipDomain) && !isEmpty(sessionId) && userId > 0;
        }
    }

    /**
     * Filled from socket_info by all three parsers; ip stays null and port 0 when their keys are
     * missing.
     */
    public static class SocketInfo implements Parcelable {
        public String socketIp;
        public int socketPort;

        /**
         * Only checks that port is positive and ip non-empty; it does not check that the port fits
         * the 0–65535 range or that ip parses as an address, so port 70000 passes.
         */
        public boolean isAddressValid() {
            return socketPort > 0 && !isEmpty(socketIp);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as ip then port; the reader must keep this order.
            dest.writeString(socketIp);
            dest.writeInt(socketPort);
        }

        public static final Creator<SocketInfo> CREATOR = new Creator<SocketInfo>() {
            @Override
            public SocketInfo createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            public SocketInfo readFromParcel(Parcel in) {
                SocketInfo socket = new SocketInfo();
                socket.socketIp = in.readString();
                socket.socketPort = in.readInt();
                return socket;
            }

            @Override
            public SocketInfo[] newArray(int size) {
                return newArrayOfSize(size);
            }

            public SocketInfo[] newArrayOfSize(int size){
                return new SocketInfo[size];
            }
        };
    }

    /**
     * Every field is parsed from teacher_info except extraText, which no parser sets.
     */
    public static class TeacherInfo implements Parcelable {
        public int userId;
        public String sipUri;
        public int wbStatus;
        public String room;
        public String session;
        public String photoUrl;
        public String userName;
        public String gradeRange;
        public String subject;
        public String word;
        public String extraText;
        public int star;
        public String price;
        public String priceUnit;
        public String originalPrice;
        public String originalPriceUnit;
        public String level;
        public int levelType;
        public int gender;
        public String commentTag;
        /**
         * Built from the first element of user_tags; it is written as a nested Parcelable, so
         * User.Tag must stay Parcelable.
         */
        public User.Tag userTag;

        /**
         * Strictly positive, so a teacher block without user_id (left at 0) makes isComplete
         * false.
         */
        public boolean hasUserId() {
            return userId > 0;
        }

        /**
         * Joins gradeRange and subject with no separator, adds one space if either was non-null,
         * then appends userName plus the suffix "老师" unless the name already ends with it.
         * Example: gradeRange "G", subject "S", userName "N" gives "GS N老师"; userName null gives
         * "GS " with a trailing space and no suffix; all three null gives "".
         */
        public String getDisplayName() {
            StringBuilder str = new StringBuilder();
            if (gradeRange != null) {
                str.append(gradeRange);
            }
            if (subject != null) {
                str.append(subject);
            }

            // An empty but non-null gradeRange or subject adds nothing and so no space is added,
            // since length is checked rather than nullness.
            if (str.length() > 0) str.append(" ");

            if (userName != null) {
                str.append(userName);
            }

            // The endsWith check prevents doubling the suffix when the server already includes it.
            if (userName !=null && !userName.endsWith("老师")){
                str.append("老师");
            }

            return str.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(userId);
            dest.writeString(sipUri);
            dest.writeInt(wbStatus);
            dest.writeString(room);
            dest.writeString(session);
            dest.writeString(photoUrl);
            dest.writeString(userName);
            dest.writeString(gradeRange);
            dest.writeString(subject);
            dest.writeString(word);
            dest.writeString(extraText);
            dest.writeInt(star);
            dest.writeString(price);
            dest.writeString(priceUnit);
            dest.writeString(originalPrice);
            dest.writeString(originalPriceUnit);
            dest.writeString(level);
            dest.writeInt(levelType);
            dest.writeInt(gender);
            dest.writeString(commentTag);
            // writeParcelable records the concrete class name, so a null userTag round-trips as
            // null.
            dest.writeParcelable(userTag,flags);
        }

        public static final Parcelable.Creator<TeacherInfo> CREATOR = new Creator<TeacherInfo>() {
            @Override
            public TeacherInfo createFromParcel(Parcel in) {
                return readFromParcel(in);
            }
            // Mirrors writeToParcel value by value; userTag is read last with User.Tag's class
            // loader so its CREATOR can be found.
            public TeacherInfo readFromParcel(Parcel in) {
                TeacherInfo teacherInfo = new TeacherInfo();
                teacherInfo.userId = in.readInt();
                teacherInfo.sipUri = in.readString();
                teacherInfo.wbStatus = in.readInt();
                teacherInfo.room = in.readString();
                teacherInfo.session = in.readString();
                teacherInfo.photoUrl = in.readString();
                teacherInfo.userName = in.readString();
                teacherInfo.gradeRange = in.readString();
                teacherInfo.subject = in.readString();
                teacherInfo.word = in.readString();
                teacherInfo.extraText = in.readString();
                teacherInfo.star = in.readInt();
                teacherInfo.price = in.readString();
                teacherInfo.priceUnit = in.readString();
                teacherInfo.originalPrice = in.readString();
                teacherInfo.originalPriceUnit = in.readString();
                teacherInfo.level = in.readString();
                teacherInfo.levelType = in.readInt();
                teacherInfo.gender = in.readInt();
                teacherInfo.commentTag = in.readString();
                teacherInfo.userTag = in.readParcelable(User.Tag.class.getClassLoader());
                return teacherInfo;
            }
            @Override
            public TeacherInfo[] newArray(int size) {
                return newArrayOfSize(size);
            }
            public TeacherInfo[] newArrayOfSize(int size){
                return new TeacherInfo[size];
            }
        };
    }

    /**
     * Filled from tutor_info; only parseInfoList fills cannedReplies, and only the other two
     * parsers fill lessonName.
     */
    public static class TutorInfo implements Parcelable {
        // fallback values used when the received heartbeat values are out of range
        private static final int DEFAULT_HEARTBEAT_TIMEOUT = 1000 * 5;
        /**
         * Used in place of a heartbeatCheck outside the accepted range, and likewise for heartbeat
         * with the 5000 value above.
         */
        private static final int DEFAULT_HEARTBEAT_CHECK_TIMEOUT = 1000 * 9;
        /**
         * Defaults to 0 when missing, which hasRecordId still accepts.
         */
        public int tutorRecordId;
        public String imageUrl;
        /**
         * Raw values as received; callers should read them through getHeartbeatTimeout and
         * getHeartbeatCheckTimeout, which replace out-of-range values.
         */
        public int heartbeat;
        public int heartbeatCheck;
        public int tutorUseRedPacket;
        public String redPacketRemind;
        public String lessonName;
        /**
         * Null unless canned_replies was parsed; an empty JSON array gives an empty list, not
         * null.
         */
        public List<String> cannedReplies;

        /**
         * Uses >= 0 unlike TeacherInfo.hasUserId, so 0 counts as present and only a negative id
         * fails.
         */
        public boolean hasRecordId() {
            return tutorRecordId >= 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tutorRecordId);
            dest.writeString(imageUrl);
            dest.writeInt(heartbeat);
            dest.writeInt(heartbeatCheck);
            dest.writeInt(tutorUseRedPacket);
            dest.writeString(redPacketRemind);
            dest.writeString(lessonName);
            // writeList writes a length followed by each element with a type tag, and a null list
            // is written as a length of -1.
            dest.writeList(cannedReplies);
        }

        public static final Parcelable.Creator<TutorInfo> CREATOR = new Creator<TutorInfo>() {
            @Override
            public TutorInfo createFromParcel(Parcel in) {
                return readFromParcel(in);
            }
            public TutorInfo readFromParcel(Parcel in) {
                TutorInfo tutorInfo = new TutorInfo();
                tutorInfo.tutorRecordId = in.readInt();
                tutorInfo.imageUrl = in.readString();
                tutorInfo.heartbeat = in.readInt();
                tutorInfo.heartbeatCheck = in.readInt();
                tutorInfo.tutorUseRedPacket = in.readInt();
                tutorInfo.redPacketRemind = in.readString();
                tutorInfo.lessonName = in.readString();
                // Reads the list written by writeList; a -1 length gives back null, so an unset
                // cannedReplies stays null after unparcelling.
                tutorInfo.cannedReplies = in.readArrayList(List.class.getClassLoader());
                return tutorInfo;
            }
            @Override
            public TutorInfo[] newArray(int size) {
                return newArrayOfSize(size);
            }
            public TutorInfo[] newArrayOfSize(int size){
                return new TutorInfo[size];
            }
        };

        public int getTutorRecordId() {
            return tutorRecordId;
        }

        /**
         * Accepts values from 100 up to 119999; anything else, including the default 0 when the
         * key was missing, becomes 5000. For example, 0 gives 5000, 3000 gives 3000, and 120000
         * gives 5000.
         */
        public int getHeartbeatTimeout() {
            if (heartbeat < 100 || heartbeat >= 1000 * 120) {
                return DEFAULT_HEARTBEAT_TIMEOUT;
            }
            return heartbeat;
        }

        /**
         * Same range rule as getHeartbeatTimeout but with a 9000 fallback, so heartbeatCheck 50
         * gives 9000 and 8000 gives 8000.
         */
        public int getHeartbeatCheckTimeout() {
            if (heartbeatCheck < 100 || heartbeatCheck >= 1000 * 120) {
                return DEFAULT_HEARTBEAT_CHECK_TIMEOUT;
            }
            return heartbeatCheck;
        }
    }

    /**
     * Filled only by parseInfoList; since its keys are read without has() guards, its strings are
     * "" rather than null when missing.
     */
    public static class PackageRemind implements Parcelable {
        /**
         * remindMessage comes from the "message" key and quitMessage from "quit_message"; the
         * field names differ from the JSON keys.
         */
        public String remindMessage;
        public String rechargeUrl;
        public int usePackage;
        public String quitMessage;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(remindMessage);
            dest.writeString(rechargeUrl);
            dest.writeInt(usePackage);
            dest.writeString(quitMessage);
        }

        public static final Parcelable.Creator<PackageRemind> CREATOR = new Creator<PackageRemind>() {
            @Override
            public PackageRemind createFromParcel(Parcel in) {
                return readFromParcel(in);
            }
            // Reads the four values in writeToParcel's order; changing either side alone would
            // misassign them.
            public PackageRemind readFromParcel(Parcel in) {
                PackageRemind packageRemind = new PackageRemind();
                packageRemind.remindMessage = in.readString();
                packageRemind.rechargeUrl = in.readString();
                packageRemind.usePackage = in.readInt();
                packageRemind.quitMessage = in.readString();
                return packageRemind;
            }
            @Override
            public PackageRemind[] newArray(int size) {
                return newArrayOfSize(size);
            }
            public PackageRemind[] newArrayOfSize(int size){
                return new PackageRemind[size];
            }
        };
    }
}
