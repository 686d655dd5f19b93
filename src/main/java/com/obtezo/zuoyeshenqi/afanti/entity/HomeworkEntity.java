/*
 * Book record with answer strings that can be built from a JSON string or rebuilt from an Android
 * Parcel. The String constructor reads required keys plus an optional share_msg, then collects the
 * tags and book_detail arrays. writeToParcel and CREATOR move the same nine values in one fixed
 * sequence.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;

public class HomeworkEntity implements Parcelable {
    private static final String TAG = "HomeworkEntity";

    /**
     * Leaves tags and answers null; only the setters, the JSON constructor and CREATOR assign
     * them.
     */
    public HomeworkEntity(){}

    public HomeworkEntity(String content){
        // The lists are created before parsing so they are non-null even when the JSON is
        // rejected.
        tags = new ArrayList<>();
        answers = new ArrayList<>();
        // Keys are read in order and a missing or mistyped one throws; the catch logs it and keeps
        // whatever was already set. Example: without cover_thumbnail_url, bookId through shareMg
        // are filled, coverThumbUrl stays null and both lists stay empty.
        try{
            JSONObject jsonObject = new JSONObject(content);
            bookId = jsonObject.getLong("book_id");
            bookCoverUrl = jsonObject.getString("cover_url");
            bookName = jsonObject.getString("book_name");
            publishName = jsonObject.getString("publish_name");
            shareUrl = jsonObject.getString("share_url");
            // share_msg is the only optional key; when it is absent shareMg stays null.
            if (jsonObject.has("share_msg"))
                shareMg = jsonObject.getString("share_msg");
            coverThumbUrl = jsonObject.getString("cover_thumbnail_url");
            // The value is fetched as text and then parsed as a JSONArray, and each element is
            // added to tags in array order.
            JSONArray jsonArray = new JSONArray(jsonObject.getString("tags"));
            for (int i = 0; i < jsonArray.length(); i++){
                AppLog.logDebug(TAG, "tags " + jsonArray.getString(i));
                tags.add(jsonArray.getString(i));
            }
            // Each element of book_detail becomes one entry of answers at the same index; an empty
            // array leaves the list empty.
            jsonArray = new JSONArray(jsonObject.getString("book_detail"));
            for (int i = 0; i < jsonArray.length(); i++) {
                AppLog.logDebug(TAG, "answer " + i +" " +jsonArray.getString(i));
                answers.add(jsonArray.getString(i));
            }
        } catch (JSONException e){
            AppLog.logVerbose(TAG, e + ""
            );
        }
    }

    private List<String> tags;

    private List<String> answers;

    private long bookId;

    private String bookCoverUrl;

    private String bookName;

    private String publishName;

    private String shareUrl;

    private String shareMg;

    private String coverThumbUrl;


    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBookCoverUrl() {
        return bookCoverUrl;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        this.bookCoverUrl = bookCoverUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getPublishName() {
        return publishName;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareMg() {
        return shareMg;
    }

    public void setShareMg(String shareMg) {
        this.shareMg = shareMg;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public String getCoverThumbUrl() {
        return coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly;
        // coverThumbUrl comes before shareUrl, unlike the field declarations. Moving one write
        // without the matching read shifts every later value.
        dest.writeLong(bookId);
        dest.writeString(bookCoverUrl);
        dest.writeString(bookName);
        dest.writeString(publishName);
        dest.writeString(coverThumbUrl);
        dest.writeString(shareUrl);
        dest.writeString(shareMg);
        // A null list is written as a marker and read back as null, so a default-constructed
        // instance comes back with null lists.
        dest.writeStringList(tags);
        dest.writeStringList(answers);
    }

    public static final Creator<HomeworkEntity> CREATOR = new Creator<HomeworkEntity>() {
        @Override
        public HomeworkEntity createFromParcel(Parcel source) {
            HomeworkEntity homeworkEntity = new HomeworkEntity();
            homeworkEntity.bookId = source.readLong();
            homeworkEntity.bookCoverUrl = source.readString();
            homeworkEntity.bookName = source.readString();
            homeworkEntity.publishName = source.readString();
            homeworkEntity.coverThumbUrl = source.readString();
            homeworkEntity.shareUrl = source.readString();
            homeworkEntity.shareMg = source.readString();
            homeworkEntity.tags = source.createStringArrayList();
            homeworkEntity.answers = source.createStringArrayList();
            return homeworkEntity;
        }

        @Override
        public HomeworkEntity[] newArray(int size) {
            return null;
        }
    };

}
