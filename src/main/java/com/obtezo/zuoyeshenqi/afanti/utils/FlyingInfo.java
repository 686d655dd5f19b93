package com.obtezo.zuoyeshenqi.afanti.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;

/**
 * An answer paired with the question it answers, read from the "answer_info" and "seek_info"
 * objects. Both objects use the same key names, such as photo_url and user_id, inside their own
 * scope.
 */
public class FlyingInfo implements Parcelable {
    public static final String TAG = "FlyingInfo";

    private int adoptedStatus;
    private String answerPhotoUrl;
    private int answerUserId;
    private String answerUserName;
    private String answerContent;
    private String answerHighlightContent;
    private String answerGoldTeacher;
    private String answerExtra;
    private String seekPhotoUrl;
    private int seekUserId;
    private String seekUserName;
    private int seekUserCertify;
    private int seekUserStar;
    private String seekSiyecaoUrl;
    private String seekContent;
    private String seekHighlightContent;
    private String seekTimeStr;

    /**
     * Used by the parcel creator, which fills every field through the setters.
     */
    public FlyingInfo() {

    }

    public FlyingInfo(JSONObject object) {
        // Parsing stops at the first missing key and is only logged at verbose level. If
        // "answer_info" is missing or incomplete, no seek fields are read at all.
        try {
            JSONObject answerJson = object.getJSONObject("answer_info");
            adoptedStatus = answerJson.getInt("adopted_status");
            answerPhotoUrl = answerJson.getString("photo_url");
            answerUserId = answerJson.getInt("user_id");
            answerUserName = answerJson.getString("user_name");
            answerContent = answerJson.getString("content");
            answerHighlightContent = answerJson.getString("highlight_content");
            // answerExtra is never read from JSON. It gets a value only through its setter or from
            // a Parcel.
            answerGoldTeacher = answerJson.getString("gold_teacher");


            JSONObject seekJson = object.getJSONObject("seek_info");
            seekPhotoUrl = seekJson.getString("photo_url");
            seekUserId = seekJson.getInt("user_id");
            seekUserName = seekJson.getString("user_name");
            seekUserCertify = seekJson.getInt("user_certify");
            seekUserStar = seekJson.getInt("user_star");
            seekSiyecaoUrl = seekJson.getString("siyecao_url");
            seekContent = seekJson.getString("content");
            seekHighlightContent = seekJson.getString("highlight_content");
            seekTimeStr = seekJson.getString("time_str");
        } catch (JSONException ex) {
            AppLog.logVerbose(TAG, "Construct flying info " + ex);
        }
    }

    public String getAnswerGoldTeacher() {
        return answerGoldTeacher;
    }

    public void setAnswerGoldTeacher(String answerGoldTeacher) {
        this.answerGoldTeacher = answerGoldTeacher;
    }

    public String getAnswerExtra() {
        return answerExtra;
    }

    public void setAnswerExtra(String answerExtra) {
        this.answerExtra = answerExtra;
    }

    public int getAdoptedStatus() {
        return adoptedStatus;
    }

    public void setAdoptedStatus(int adoptedStatus) {
        this.adoptedStatus = adoptedStatus;
    }

    public String getAnswerPhotoUrl() {
        return answerPhotoUrl;
    }

    public void setAnswerPhotoUrl(String answerPhotoUrl) {
        this.answerPhotoUrl = answerPhotoUrl;
    }

    public int getAnswerUserId() {
        return answerUserId;
    }

    public void setAnswerUserId(int answerUserId) {
        this.answerUserId = answerUserId;
    }

    public String getAnswerUserName() {
        return answerUserName;
    }

    public void setAnswerUserName(String answerUserName) {
        this.answerUserName = answerUserName;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public String getAnswerHighlightContent() {
        return answerHighlightContent;
    }

    public void setAnswerHighlightContent(String answerHighlightContent) {
        this.answerHighlightContent = answerHighlightContent;
    }

    public String getSeekPhotoUrl() {
        return seekPhotoUrl;
    }

    public void setSeekPhotoUrl(String seekPhotoUrl) {
        this.seekPhotoUrl = seekPhotoUrl;
    }

    public int getSeekUserId() {
        return seekUserId;
    }

    public void setSeekUserId(int seekUserId) {
        this.seekUserId = seekUserId;
    }

    public String getSeekUserName() {
        return seekUserName;
    }

    public void setSeekUserName(String seekUserName) {
        this.seekUserName = seekUserName;
    }

    public String getSeekContent() {
        return seekContent;
    }

    public void setSeekContent(String seekContent) {
        this.seekContent = seekContent;
    }

    public String getSeekHighlightContent() {
        return seekHighlightContent;
    }

    public void setSeekHighlightContent(String seekHighlightContent) {
        this.seekHighlightContent = seekHighlightContent;
    }

    public String getSeekTimeStr() {
        return seekTimeStr;
    }

    public void setSeekTimeStr(String seekTimeStr) {
        this.seekTimeStr = seekTimeStr;
    }

    public int getSeekUserCertify() {
        return seekUserCertify;
    }

    public void setSeekUserCertify(int seekUserCertify) {
        this.seekUserCertify = seekUserCertify;
    }

    public int getSeekUserStar() {
        return seekUserStar;
    }

    public void setSeekUserStar(int seekUserStar) {
        this.seekUserStar = seekUserStar;
    }

    public String getSeekSiyecaoUrl() {
        return seekSiyecaoUrl;
    }

    public void setSeekSiyecaoUrl(String seekSiyecaoUrl) {
        this.seekSiyecaoUrl = seekSiyecaoUrl;
    }

    /**
     * This is a raw Creator. newArray still returns a FlyingInfo[], so callers that cast the
     * result to that type keep working.
     */
    public static final Parcelable.Creator<FlyingInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object[] newArray(int size) {
            return newFlyingInfoArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        // Must read in exactly the order writeToParcel writes. Strings and ints are not
        // self-describing, so any shift corrupts every later field.
        public FlyingInfo readFromParcel(Parcel in) {
            FlyingInfo info = new FlyingInfo();
            info.setAdoptedStatus(in.readInt());
            info.setAnswerPhotoUrl(in.readString());
            info.setAnswerUserId(in.readInt());
            info.setAnswerUserName(in.readString());
            info.setAnswerContent(in.readString());
            info.setAnswerHighlightContent(in.readString());
            info.setAnswerGoldTeacher(in.readString());
            info.setAnswerExtra(in.readString());
            info.setSeekPhotoUrl(in.readString());
            info.setSeekUserId(in.readInt());
            info.setSeekUserName(in.readString());
            info.setSeekUserCertify(in.readInt());
            info.setSeekUserStar(in.readInt());
            info.setSeekSiyecaoUrl(in.readString());
            info.setSeekContent(in.readString());
            info.setSeekHighlightContent(in.readString());
            info.setSeekTimeStr(in.readString());
            return info;
        }

        public FlyingInfo[] newFlyingInfoArray(int size) {
            return new FlyingInfo[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel field for field.
        dest.writeInt(adoptedStatus);
        dest.writeString(answerPhotoUrl);
        dest.writeInt(answerUserId);
        dest.writeString(answerUserName);
        dest.writeString(answerContent);
        dest.writeString(answerHighlightContent);
        dest.writeString(answerGoldTeacher);
        dest.writeString(answerExtra);
        dest.writeString(seekPhotoUrl);
        dest.writeInt(seekUserId);
        dest.writeString(seekUserName);
        dest.writeInt(seekUserCertify);
        dest.writeInt(seekUserStar);
        dest.writeString(seekSiyecaoUrl);
        dest.writeString(seekContent);
        dest.writeString(seekHighlightContent);
        dest.writeString(seekTimeStr);
    }
}
