package com.obtezo.zuoyeshenqi.afanti.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;

/**
 * One consumption record built from JSON or a Parcel. Fields not parsed for its type stay 0 or
 * null.
 */
public class Expense implements Parcelable {
    private final String TAG = "Expense";
    private String consumeRecordId;
    private long consumeTime;
    private String userPhotoUrl;
    private String userName;
    private String grade;
    private String subject;
    private int duration;
    private int consumeAmount;
    private int isPay;
    private int tutorRecordId;
    private int userId;
    private int history;
    private int memberType;
    private int costFlag;
    private int type;

    public final static int TYPE_1 = 1;
    public final static int TYPE_2 = 2;
    public final static int TYPE_3 = 3;

    public String getConsumeRecordId() {
        return consumeRecordId;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getGrade() {
        return grade;
    }

    public String getSubject() {
        return subject;
    }

    public int getDuration() {
        return duration;
    }

    public int getConsumeAmount() {
        return consumeAmount;
    }

    public long getConsumeTime() {
        return consumeTime;
    }

    public int getIsPay() {
        return isPay;
    }

    public int getTutorRecordId() {
        return tutorRecordId;
    }

    public int getUserId() {
        return userId;
    }

    public int getMemberType() {
        return memberType;
    }

    public int getHistory() {
        return history;
    }

    public int getCostFlag() {
        return costFlag;
    }

    public int getType() {
        return type;
    }

    public Expense(){}

    public Expense(JSONObject raw) {

        // The first missing key throws. Fields read before it stay set and the rest keep their
        // defaults. The error is only logged, so a partly filled object is returned. An unknown
        // type fills nothing but type.
        try {
            type = raw.getInt("type");
            switch (type){
                // TYPE_1 and TYPE_3 share one layout with user fields. TYPE_2 has no user fields
                // but is the only type that reads cost_flag.
                case TYPE_1:
                case TYPE_3:
                    consumeRecordId  = raw.getString("consume_record_id");
                    consumeTime      = raw.getLong("consume_time");
                    consumeAmount    = raw.getInt("consume_amount");
                    userId           = raw.getInt("user_id");
                    userName         = raw.getString("user_name");
                    userPhotoUrl     = raw.getString("user_photo_url");
                    grade            = raw.getString("grade");
                    subject          = raw.getString("subject");
                    duration         = raw.getInt("duration");
                    isPay            = raw.getInt("is_pay");
                    tutorRecordId    = raw.getInt("tutor_record_id");
                    memberType       = raw.getInt("member_type");
                    history          = raw.getInt("history");
                    break;
                case TYPE_2:
                    consumeRecordId  = raw.getString("consume_record_id");
                    consumeTime      = raw.getLong("consume_time");
                    consumeAmount    = raw.getInt("consume_amount");
                    tutorRecordId    = raw.getInt("tutor_record_id");
                    isPay            = raw.getInt("is_pay");
                    memberType       = raw.getInt("member_type");
                    costFlag         = raw.getInt("cost_flag");
                    break;
            }
        } catch (JSONException e) {
            AppLog.logDebug(TAG, "Expense() error: " + e);
        }
    }

    public static final Parcelable.Creator<Expense> CREATOR = new Parcelable.Creator() {
        @Override
        public Object[] newArray(int size) {
            return newExpenseArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        // Must read fields in exactly the order writeToParcel writes them. A new field goes at the
        // same position in both.
        public Expense readFromParcel(Parcel in) {
            Expense mExpense = new Expense();
            mExpense.consumeRecordId = in.readString();
            mExpense.consumeTime     = in.readLong();
            mExpense.consumeAmount   = in.readInt();
            mExpense.userId          = in.readInt();
            mExpense.userName        = in.readString();
            mExpense.userPhotoUrl    = in.readString();
            mExpense.grade           = in.readString();
            mExpense.subject         = in.readString();
            mExpense.duration        = in.readInt();
            mExpense.isPay           = in.readInt();
            mExpense.tutorRecordId   = in.readInt();
            mExpense.memberType      = in.readInt();
            mExpense.history         = in.readInt();
            mExpense.costFlag        = in.readInt();
            mExpense.type            = in.readInt();
            return mExpense;
        }

        public Expense[] newExpenseArray(int size) {
            return new Expense[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel field for field.
        dest.writeString(consumeRecordId);
        dest.writeLong(consumeTime);
        dest.writeInt(consumeAmount);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userPhotoUrl);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeInt(duration);
        dest.writeInt(isPay);
        dest.writeInt(tutorRecordId);
        dest.writeInt(memberType);
        dest.writeInt(history);
        dest.writeInt(costFlag);
        dest.writeInt(type);
    }

    /**
     * Seconds are not zero padded, so 125 gives 2'5". A null argument throws on unboxing.
     */
    public static String formatClock(Long seconds) {
        return (seconds / 60) + "'" + (seconds % 60) + "\"";
    }

    /**
     * For example, 125 gives "2分5秒". The long casts come after the int division and do not change
     * the value.
     */
    public static String formatChineseDuration(int seconds) {
        return (long) (seconds / 60) + "分" + (long) (seconds % 60) + "秒";
    }

}
