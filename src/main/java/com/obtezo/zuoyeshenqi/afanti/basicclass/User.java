/*
 * Holds one user's profile and counters, fills it from server JSON in three shapes, and carries it
 * between Android components as a Parcelable. The JSON constructor and initFromFriendsListJson
 * read the full profile, while initFromChatUserJson reads only identity, certification, tags and
 * the audio flag. Each of the three hands the "user_tags" key to initUserTags, which builds nested
 * Tag objects. The two full readers also cache a per-level picture URL in AppPreferences when
 * "user_star" is present. writeToParcel and CREATOR share one fixed field order, so any added
 * field must go into both at the same position.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppPreferences;

/**
 * User
 * <p/>
 * 用户类
 * <p/>
 * User
 */
public class User implements Parcelable {

    // data
    protected String userName;
    /**
     * Set only through setRealName or the parcel; getRealNameString substitutes the shared
     * placeholder when it is empty.
     */
    protected String realName;
    public String iconURL;
    /**
     * Counters are kept as strings exactly as read with getString, never parsed to numbers.
     */
    private String num_accepted;
    private String num_post;
    private String num_accepting;
    private String num_search;
    private String num_reply;
    private String sextual;
    private String star_sign;
    private String age;
    private String grade;
    private String inviteCode;
    private String usedInviteCode;
    private String userIdentity;
    private int userType;
    protected String qq;
    /**
     * None of the JSON readers fill this; it is set only through setBirthday, setBirthdayString or
     * the parcel.
     */
    private Date birthday;
    private Tag[] userTags;

    /**
     * Reset to -1 by clearUser.
     */
    protected int account_balance;
    /**
     * Used as a bit field: getCertify looks only at its low four bits.
     */
    protected int user_certify;
    protected int fcloverLevel;

    /**
     * Set to -1 by clearUser; isAnonymous treats both -1 and 0 as no real user.
     */
    public int userID;
    private int relationType;
    private int attentionNum;
    private int fanNum;
    /**
     * Starts true, so a user built by the no-arg or JSON constructor counts as audio-capable
     * unless initFromChatUserJson, setAudioSupported or the parcel says otherwise.
     */
    private boolean isAudioSupported = true;
    /**
     * Filled from JSON only by the JSON constructor, not by initFromFriendsListJson.
     */
    private String secretId;

    public User() {
    }

    /**
     * Delegates with the audio flag set to true.
     */
    public User(int id, String name, String url, int certify, int fcloverLevel) {
        this(id, name, url, certify, fcloverLevel, true);
    }

    public User(int id, String name, String url, int certify, int fcloverLevel, boolean isAudioSupported) {
        this.userID = id;
        this.userName = name;
        this.iconURL = url;
        this.user_certify = certify;
        this.isAudioSupported = isAudioSupported;
        this.fcloverLevel = fcloverLevel;
    }

    /**
     * Required keys are read with getInt or getString, which throw JSONException when a key is
     * missing or has the wrong type. The outer catch only logs, so every field after the failing
     * key keeps its default. For example, a missing "fan_num" leaves secretId, qq, certification,
     * star level and tags unset, while the earlier fields are filled.
     */
    public User(JSONObject jobj) {
        try {
            this.userID = jobj.getInt("user_id");
            this.userName = jobj.getString("user_name");
            this.iconURL = jobj.getString("user_photo_url");
            this.num_accepted = jobj.getString("adopted_num");
            this.num_accepting = jobj.getString("adoption_num");
            this.num_post = jobj.getString("post_num");
            this.num_search = jobj.getString("image_search_num");
            this.num_reply = jobj.getString("participated_post_num");
            this.age = jobj.getString("age");
            this.grade = jobj.getString("grade");
            this.star_sign = jobj.getString("constellation");
            this.account_balance = jobj.getInt("account_balance");
            this.sextual = jobj.getString("gender");

            this.relationType = jobj.getInt("relation_type");
            this.attentionNum = jobj.getInt("attention_num");
            this.fanNum = jobj.getInt("fan_num");
            // Optional keys are checked with has() first, so their absence doesn't abort the
            // remaining steps.
            if (jobj.has("user_id_secret")) {
                this.secretId = jobj.getString("user_id_secret");
            }
            if (jobj.has("qq")) {
                this.qq = jobj.getString("qq");
            }
            if (jobj.has("user_certify")) {
                // An unparsable "user_certify" is logged and stored as 0 here, instead of ending
                // the constructor through the outer catch.
                int user_certify = 0;
                try {
                    user_certify = jobj.getInt("user_certify");
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing post, error: " + e.toString());
                }
                this.user_certify = user_certify;
            }
            if (jobj.has("user_star")) {
                // This getInt is not guarded, so a non-numeric "user_star" jumps to the outer
                // catch and initUserTags is skipped.
                int starLevel = jobj.getInt("user_star");
                this.fcloverLevel = starLevel;
                // The URL is cached only for a positive level with a non-empty URL. The key is the
                // prefix plus the level: level 3 writes "SP_FIRST_FCLOVER_LEVEL_3", replacing
                // whatever was stored for that level.
                if (jobj.has("siyecao_url") && starLevel > 0) {
                    String picUrl = jobj.getString("siyecao_url");
                    if (!TextUtils.isEmpty(picUrl)) {
                        AppPreferences.getInstance().putString("SP_FIRST_FCLOVER_LEVEL_" + starLevel, picUrl).applyChanges();
                    }
                }
            }

            initUserTags(jobj);

        } catch (Exception e) {
            AppLog.logVerbose("User", "construct with json, error: " + e.toString());
        }
    }

    /**
     * Fills only id, name, photo, certification, tags and the audio flag onto an existing
     * instance; all other fields keep their current values. A missing required key stops the
     * method at that point, so later steps, including the audio flag, are not applied.
     */
    public void initFromChatUserJson(JSONObject jobj) {
        try {

            this.setUserId(jobj.getInt("user_id"));
            this.userName = jobj.getString("user_name");

            this.iconURL = jobj.getString("user_photo_url");

            if (jobj.has("user_certify")) {
                int user_certify = 0;
                try {
                    user_certify = jobj.getInt("user_certify");
                } catch (Exception e) {
                    AppLog.logVerbose("User", "constructing user, error: " + e.toString());
                }
                this.user_certify = user_certify;
            }

            initUserTags(jobj);

            // True only when ObtezoUtils.getJsonInt yields 1; 1 is also passed as its last
            // argument.
            isAudioSupported = ObtezoUtils.getJsonInt(jobj, "support_audio", 1) == 1;
        } catch (Exception e) {
            AppLog.logVerbose("User", "constructing user, error " + e);
        }
    }

    /**
     * Does nothing when the key is absent. The value is fetched as a string and parsed again as an
     * array, and each element is likewise reparsed from its string form into an object with "name"
     * and "image_urls". An empty array leaves userTags as it was. A JSONException part way through
     * is only printed, keeping the new array with null slots from the failing index on.
     */
    public void initUserTags(JSONObject jobj) {
        if (!jobj.has("user_tags")) {
            return;
        }
        try {
            JSONArray tagsInfo = new JSONArray(jobj.getString("user_tags"));
            if (tagsInfo.length() > 0) {
                // The array is allocated before the loop, so any earlier tags are replaced as soon
                // as the list is non-empty.
                userTags = new Tag[tagsInfo.length()];
                for (int i = 0; i < tagsInfo.length(); ++i) {
                    String userTag = tagsInfo.getString(i);
                    JSONObject jsonObject = new JSONObject(userTag);
                    Tag tag = new Tag(
                            jsonObject.getString("name"),
                            jsonObject.getString("image_urls")
                    );
                    userTags[i] = tag;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same required keys as the JSON constructor, but into an existing instance and
     * without "user_id_secret". Tags are parsed before the optional keys here, so a non-numeric
     * "user_star" no longer drops them. It still costs the star level and the cached picture URL.
     */
    public void initFromFriendsListJson(JSONObject jobj) {
        try {
            this.setUserId(jobj.getInt("user_id"));
            this.userName = jobj.getString("user_name");
            this.iconURL = jobj.getString("user_photo_url");
            this.num_accepted = jobj.getString("adopted_num");
            this.num_accepting = jobj.getString("adoption_num");
            this.num_post = jobj.getString("post_num");
            this.num_search = jobj.getString("image_search_num");
            this.num_reply = jobj.getString("participated_post_num");
            this.age = jobj.getString("age");
            this.grade = jobj.getString("grade");
            this.star_sign = jobj.getString("constellation");
            this.account_balance = jobj.getInt("account_balance");
            this.sextual = jobj.getString("gender");
            this.relationType = jobj.getInt("relation_type");
            this.attentionNum = jobj.getInt("attention_num");
            this.fanNum = jobj.getInt("fan_num");

            initUserTags(jobj);

            if (jobj.has("qq")) {
                this.qq = jobj.getString("qq");
            }
            if (jobj.has("user_certify")) {
                int user_certify = 0;
                try {
                    user_certify = jobj.getInt("user_certify");
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing post, error: " + e.toString());
                }
                this.user_certify = user_certify;
            }

            if (jobj.has("user_star")) {
                int starLevel = jobj.getInt("user_star");
                this.fcloverLevel = starLevel;
                if (jobj.has("siyecao_url") && starLevel > 0) {
                    String picUrl = jobj.getString("siyecao_url");
                    if (!TextUtils.isEmpty(picUrl)) {
                        AppPreferences.getInstance().putString("SP_FIRST_FCLOVER_LEVEL_" + starLevel, picUrl).applyChanges();
                    }
                }
            }

        } catch (Exception e) {
            AppLog.logVerbose("User", "init from friends list json, error: " + e.toString());
        }
    }

    /**
     * Resets to the logged-out state: id and balance go to -1, counters and names to null, display
     * fields to one shared placeholder string, and certification and level to 0. userTags,
     * secretId, relation and fan counts, invite codes, userType and the audio flag are left
     * untouched.
     */
    protected void clearUser() {
        this.userID = -1;
        this.userName = null;
        this.realName = null;
        this.iconURL = null;
        this.account_balance = -1;
        this.num_search = null;
        this.num_post = null;
        this.num_accepted = null;
        this.num_reply = null;
        this.num_accepting = null;
        // The same placeholder string that getQQString, getRealNameString and both birthday
        // getters return for unset values.
        this.sextual = "\u672a\u8bbe\u7f6e";
        this.star_sign = "\u672a\u8bbe\u7f6e";
        this.age = "\u672a\u8bbe\u7f6e";
        this.grade = "\u672a\u8bbe\u7f6e";
        this.birthday = null;
        this.user_certify = 0;
        this.fcloverLevel = 0;
        this.qq = "\u672a\u8bbe\u7f6e";
        this.userIdentity = "\u672a\u8bbe\u7f6e";
    }

    public void setUserId(int id) {
        this.userID = id;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public void setIconUrl(String url) {
        this.iconURL = url;
    }

    public int getUserId() {
        return this.userID;
    }

    /**
     * Maps the cleared id -1 to 0; any other id, including 0 itself, is returned unchanged.
     */
    public int getUserIdOrZero() {
        return (this.userID == -1) ? 0 : this.userID;
    }

    /**
     * True for both the cleared id -1 and 0.
     */
    public boolean isAnonymous() {
        return (this.userID == -1 || this.userID == 0);
    }

    public String getUserName() {
        return this.userName;
    }

    public String getIconUrl() {
        return this.iconURL;
    }

    public int getAccount_balance() {
        return this.account_balance;
    }

    public void setAccount_balance(int balance) {
        this.account_balance = balance;
    }

    public String getNum_search() {
        return this.num_search;
    }

    public void setNum_search(String num) {
        this.num_search = num;
    }

    public String getNum_post() {
        return this.num_post;
    }

    public void setNum_post(String num) {
        this.num_post = num;
    }

    public String getNum_accepting() {
        return this.num_accepting;
    }

    public void setNum_accepting(String num) {
        this.num_accepting = num;
    }

    public String getNum_reply() {
        return this.num_reply;
    }

    public void setNum_reply(String num) {
        this.num_reply = num;
    }

    public String getNum_accepted() {
        return this.num_accepted;
    }

    public void setNum_accepted(String num) {
        this.num_accepted = num;
    }

    public String getSextual() {
        return this.sextual;
    }

    public void setSextual(String sex) {
        this.sextual = sex;
    }

    public String getStar_sign() {
        return this.star_sign;
    }

    public void setStar_sign(String star) {
        this.star_sign = star;
    }

    public String getAge() {
        return this.age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGrade() {
        return this.grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getAttentionNum() {
        return attentionNum;
    }

    public void setAttentionNum(int attentionNum) {
        this.attentionNum = attentionNum;
    }

    public int getFanNum() {
        return fanNum;
    }

    public void setFanNum(int fanNum) {
        this.fanNum = fanNum;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    public String getQQ() {
        return this.qq;
    }

    /**
     * A null or empty qq shows as the placeholder. After clearUser, qq already holds that
     * placeholder, so getQQ returns it as well.
     */
    public String getQQString() {
        return TextUtils.isEmpty(qq) ? "\u672a\u8bbe\u7f6e" : qq;
    }

    public void setUserCertify(int certify) {
        this.user_certify = certify;
    }

    public int getUserCertify() {
        return this.user_certify;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRealNameString() {
        return TextUtils.isEmpty(this.realName) ? "\u672a\u8bbe\u7f6e" : this.realName;
    }

    public void setInviteCode(String code) {
        this.inviteCode = code;
    }

    public String getInviteCode() {
        return this.inviteCode;
    }

    public void setUserType(int type) {
        this.userType = type;
    }

    public int getUserType() {
        return this.userType;
    }

    public void setUsedInviteCode(String code) {
        this.usedInviteCode = code;
    }

    public String getUsedInviteCode() {
        return this.usedInviteCode;
    }

    public Date getBirthday() {
        return this.birthday;
    }

    /**
     * Only the low four bits of user_certify decide the badge. For example, 17 (0x11) & 15 = 1
     * gives RENZHENG, while 2 or 16 give DEFAULT.
     */
    public VView.V getCertify() {

        int renzheng_type = this.user_certify & 15;
        switch (renzheng_type) {
            case 0x01:
                return VView.V.RENZHENG;
            default:
                return VView.V.DEFAULT;
        }
    }

    public int getFcloverLevel() {
        return fcloverLevel;
    }

    public void setFcloverLevel(int fcloverLevel) {
        this.fcloverLevel = fcloverLevel;
    }

    public void setBirthday(Date birth) {
        this.birthday = birth;
    }

    /**
     * Formats as year, month and day with no separators: 5 March 2001 becomes "20010305", and a
     * null birthday yields the placeholder. setBirthdayString parses this same pattern.
     */
    public String getBirthdayString() {
        if (this.getBirthday() == null) {
            return "\u672a\u8bbe\u7f6e";
        } else {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat
                    .getInstance();
            df.applyPattern("yyyyMMdd");
            return df.format(this.getBirthday());
        }
    }

    /**
     * Gives the same date with dashes, e.g. "2001-03-05"; setBirthdayString does not accept this
     * form.
     */
    public String getBirtydayFormedString() {
        if (this.getBirthday() == null) {
            return "\u672a\u8bbe\u7f6e";
        } else {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat
                    .getInstance();
            df.applyPattern("yyyy-MM-dd");
            return df.format(this.getBirthday());
        }
    }

    /**
     * Skips null, empty and the placeholder, so passing back what getBirthdayString returned for
     * an unset date changes nothing. An unparsable string is swallowed and the previous birthday
     * stays.
     */
    public void setBirthdayString(String birth) {
        if (birth != null && !birth.equals("") && !birth.equals("\u672a\u8bbe\u7f6e")) {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getInstance();
            df.applyPattern("yyyyMMdd");
            try {
                this.setBirthday(df.parse(birth));
            } catch (Exception e) {

            }
        }
    }

    public Tag[] getUserTag() {
        return userTags;
    }

    /**
     * Checks only the first tag, and only its "right" image URL, which the Tag constructor fills
     * from the "image_urls" JSON.
     */
    public boolean hasTagPics() {
        return userTags != null && userTags.length > 0
                && userTags[0] != null
                && userTags[0].getExtras() != null
                && !TextUtils.isEmpty(userTags[0].getExtras().getString("right"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pcl, int flag) {
        // The writing order must match CREATOR.createFromParcel field for field; the audio flag
        // travels as 1 or 0.
        pcl.writeInt(userID);
        pcl.writeString(userName);
        pcl.writeString(iconURL);
        pcl.writeInt(isAudioSupported ? 1 : 0);
        pcl.writeInt(account_balance);

        pcl.writeString(sextual);
        pcl.writeString(age);
        pcl.writeString(num_accepted);
        pcl.writeString(num_accepting);
        pcl.writeString(num_post);
        pcl.writeString(num_reply);
        pcl.writeString(num_search);
        pcl.writeString(star_sign);
        pcl.writeString(grade);
        pcl.writeString(qq);
        // The birthday is written as year, zero-based Calendar month and day of month. Three zeros
        // stand for no birthday, and CREATOR turns exactly that triple back into null.
        if (this.birthday == null) {
            pcl.writeInt(0);
            pcl.writeInt(0);
            pcl.writeInt(0);
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(this.birthday);
            pcl.writeInt(c.get(Calendar.YEAR));
            pcl.writeInt(c.get(Calendar.MONTH));
            pcl.writeInt(c.get(Calendar.DATE));
        }
        pcl.writeInt(relationType);
        pcl.writeInt(attentionNum);
        pcl.writeInt(fanNum);
        pcl.writeInt(user_certify);
        // Each tag is written through Tag.writeToParcel, which sends only its name and the raw
        // image_urls string.
        pcl.writeParcelableArray(userTags, 0);
        pcl.writeString(secretId);
        pcl.writeInt(fcloverLevel);
        pcl.writeString(realName);
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    protected String getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(String userIdentity) {
        this.userIdentity = userIdentity;
    }

    public boolean isAudioSupported() {
        return isAudioSupported;
    }

    public void setAudioSupported(boolean isAudioSupported) {
        this.isAudioSupported = isAudioSupported;
    }

    /**
     * Two users are equal when their ids match, whatever their other fields hold. For example, two
     * instances reset by clearUser both have id -1 and compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (this == o) {
                result = true;
            } else if (o instanceof User) {
                result = (this.userID == ((User) o).getUserId());
            }
        }
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Fields that are not parceled,
     * such as invite codes, userType and userIdentity, come back with their default values.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel pcl) {
            User user = new User();
            user.userID = pcl.readInt();
            user.userName = pcl.readString();
            user.iconURL = pcl.readString();
            // Any value other than 1 restores as false.
            user.isAudioSupported = pcl.readInt() == 1;
            user.account_balance = pcl.readInt();

            user.sextual = pcl.readString();
            user.age = pcl.readString();
            user.num_accepted = pcl.readString();
            user.num_accepting = pcl.readString();
            user.num_post = pcl.readString();
            user.num_reply = pcl.readString();
            user.num_search = pcl.readString();
            user.star_sign = pcl.readString();
            user.grade = pcl.readString();
            user.qq = pcl.readString();
            int year = pcl.readInt(), month = pcl.readInt(), date = pcl.readInt();
            // Only the all-zero triple maps back to null; any other triple is rebuilt into a date
            // through Calendar.set(year, month, date).
            if (year == 0 && month == 0 && date == 0) {
                user.birthday = null;
            } else {
                Calendar c = Calendar.getInstance();
                c.set(year, month, date);
                user.birthday = c.getTime();
            }
            user.relationType = pcl.readInt();
            user.attentionNum = pcl.readInt();
            user.fanNum = pcl.readInt();
            user.user_certify = pcl.readInt();
            // Tag's class loader lets the parcel instantiate the tags. The returned Parcelable[]
            // is copied element by element into a fresh Tag[], since the array itself is not a
            // Tag[].
            Parcelable[] parcelables = pcl.readParcelableArray(Tag.class.getClassLoader());
            if (parcelables != null) {
                user.userTags = new Tag[parcelables.length];
                System.arraycopy(parcelables, 0, user.userTags, 0, parcelables.length);
            }
            user.secretId = pcl.readString();
            user.fcloverLevel = pcl.readInt();
            user.realName = pcl.readString();
            return user;
        }

        public User[] newArray(int size) {
            return null;
        }
    };

    /**
     * A user tag holding a name and a JSON string of image URLs, which the constructor parses into
     * "left", "mid" and "right" entries of extras. Only the name and the raw string are parceled,
     * so the extras are rebuilt by the constructor on read.
     */
    public static class Tag implements Parcelable {

        private String name;
        private String imageUrls;
        /**
         * Never null, but stays empty when imageUrls is null, empty or fails to parse.
         */
        private Bundle extras = new Bundle();

        public Tag(String name, String imageUrls) {
            this.name = name;
            this.imageUrls = imageUrls;
            if (imageUrls != null && imageUrls.length() > 0) {
                try {
                    // All three keys are read before any put, so if one is missing, getString
                    // throws and none of the three are stored.
                    JSONObject jsonObject = new JSONObject(imageUrls);

                    String left = jsonObject.getString("left");
                    String mid = jsonObject.getString("mid");
                    String right = jsonObject.getString("right");

                    extras.putString("left", left);
                    extras.putString("mid", mid);
                    extras.putString("right", right);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Leaves imageUrls null and extras empty.
         */
        public Tag(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Bundle getExtras() {
            return extras;
        }

        //---------implement parcelable------

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            try {
                parcel.writeString(name);
                parcel.writeString(imageUrls);
            } catch (Exception e) {
                AppLog.logVerbose("UserTag", "usertags writeString , error: " + e.toString());
            }
        }

        public static final Creator<Tag> CREATOR = new Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel parcel) {
                // Arguments are evaluated left to right, so name is read before imageUrls,
                // matching writeToParcel. The two-argument constructor reparses imageUrls and
                // restores extras without parceling the Bundle.
                return new Tag(parcel.readString(), parcel.readString());
            }

            @Override
            public Tag[] newArray(int i) {
                return null;
            }
        };
    }

}
