/*
 * Holds one question-square post and builds it in one of three ways: from server JSON in the main
 * constructor, by filling an existing instance through fromFavoriteJSON or the setters, or from a
 * Parcel through CREATOR. The constructor branches on post_target. An extension post that carries
 * post_ad keeps only a ShareCard and has no user, while every other post reads its user, ids,
 * text, counts and solved state. Status code and status text live in a QuestionListItem that
 * setPostStatus creates lazily, so setPostStatus has to run before anything that marks the post
 * solved or unsolved. writeToParcel and CREATOR.createFromParcel must read and write the fields in
 * exactly the same order. compareTo sorts posts newest first by submit_time.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.JsonDecoder;
import unnamed.QuestionListItem;
import unnamed.SearchResult;
import unnamed.ShareCard;
import unnamed.TimeUtils;

/**
 * Implements SearchResult so a post can appear in search and collection lists, Parcelable so it
 * can be passed between components, and Comparable so lists can be sorted by time.
 */
public class Post implements SearchResult, Parcelable, Comparable<Post> {

    /**
     * Values of postType, which the constructor takes from the server's "is_top" key.
     */
    public static final int NORMAL_POST = 0;
    public static final int TOP_POST = 1;

    private long postId;
    private String questionThumbUrl;
    private String photoUrl;
    private String questionSquareTime;
    /**
     * Milliseconds since the epoch, derived from the seconds value "publish_time_int" times 1000;
     * it stays 0 when that value is missing or not positive.
     */
    public long submit_time;
    public String question_information;
    public String grade;
    public String subject;
    public int coins_count;
    public int replays_count;
    private String knowledgePoint;
    public int rewards;
    private User user;
    public long search_result_question_id;
    /**
     * Null until setPostStatus first runs, so getPostStatus, getStatusText and setResolveStatus
     * need a post that has been through the JSON constructor, fromFavoriteJSON, CREATOR or an
     * explicit setPostStatus call.
     */
    private QuestionListItem status;
    /**
     * 1 means solved, computed as 1 minus the server's "status" value.
     */
    public int resolve_status;
    private String shared_url;
    private String shared_img_url;
    private ShareCard postAD;
    private int isFiguredOut;
    private int postType;
    private int imageWidth;
    private int imageHeight;
    private User[] referredFriends;
    /**
     * One of the TYPE_ constants below; isSpam and the ad branch of the constructor depend on it.
     */
    private int postTarget;
    private String filteredTag;
    private String client_image_name;
    private String newQuestionThumbUrl;
    private int inMyNoteBook;
    private int deleteStatus;
    private long collectionId;
    /**
     * Values of postTarget: a regular question, a post flagged as spam, and an extension post that
     * may carry an ad card.
     */
    public static final int TYPE_QUESTION = 1;
    public static final int TYPE_SPAM = 2;
    public static final int TYPE_EXTEND = 4;

    public Post() {
    }
    /**
     * Any required key that is missing or of the wrong type throws into the outer catch, so
     * filling stops at that point and fields set earlier keep their values; the caller still gets
     * a Post and no exception.
     */
    public Post(JSONObject json) {
        try {
            // Read first because it decides below whether this is an ad post or a normal one.
            postTarget = JsonDecoder.getIntOrDefault(json, "post_target", TYPE_QUESTION);
            // image_ratio holds a JSON object encoded as a string, so it is parsed a second time;
            // a parse failure leaves width and height at 0 without aborting the rest.
            if (json.has("image_ratio")) {
                String logInfoArray = json.getString("image_ratio");
                try {
                    JSONObject wh = new JSONObject(logInfoArray);
                    imageWidth = wh.getInt("width");
                    imageHeight = wh.getInt("height");
                    AppLog.logDebug("Post", "width " + imageWidth + " height " + imageHeight);
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing error: setting referred users from json array");
                }
            }
            // Ad posts get only postAD. The user stays null, which is why writeToParcel writes a
            // presence flag before the user fields.
            if (postTarget == TYPE_EXTEND && json.has("post_ad")) {
                JSONObject postAdObj = json.optJSONObject("post_ad");
                postAD = new ShareCard(postAdObj);
            } else {
                // Defaults to 0 when the key is absent or not an int; the inner catch keeps a bad
                // value from aborting the whole post.
                int user_certify = 0;
                if (json.has("user_certify")) {
                    try {
                        user_certify = json.getInt("user_certify");
                    } catch (Exception e) {
                        AppLog.logVerbose("Post", "constructing post, error: " + e.toString());
                    }
                }

                // Audio support defaults to true and becomes false only when support_audio is
                // present and is an int other than 1.
                boolean supportAudio = true;
                if (json.has("support_audio")) {
                    try {
                        supportAudio = json.getInt("support_audio") == 1;
                    } catch (Exception e) {
                        AppLog.logVerbose("Post", "constructing post, error: " + e);
                    }
                }

                // When user_star is positive and siyecao_url is non-empty, the URL is stored in
                // shared preferences under a key suffixed with the level; for example, level 3
                // writes "SP_FIRST_FCLOVER_LEVEL_3".
                int lv = 0;
                if (json.has("user_star")) {
                    lv = json.getInt("user_star");
                    if(json.has("siyecao_url") && lv > 0) {
                        String siyecaoUrl = json.getString("siyecao_url");
                        if(!TextUtils.isEmpty(siyecaoUrl)) {
                            AppPreferences.getInstance().putString("SP_FIRST_FCLOVER_LEVEL_" + lv, siyecaoUrl).applyChanges();
                        }
                    }
                }

                // user_id, user_name and user_photo_url are required; if one is missing, every
                // field from here on is skipped.
                setUser(json.getInt("user_id"), json.getString("user_name"), json.getString("user_photo_url"), user_certify, lv, supportAudio);
                postId = json.getLong("post_id");
                questionThumbUrl = json.getString("thumbnail_url");
                photoUrl = json.getString("photo_url");
                question_information = json.getString("post_title");
                questionSquareTime = json.getString("publish_time");
                // reward is optional and stays 0 when absent, unlike comment_num, grade and
                // subject, which are required.
                if (json.has("reward")) {
                    rewards = json.getInt("reward");
                }
                replays_count = json.getInt("comment_num");
                grade = json.getString("grade");
                // An empty grade, or a grade equal to the literal compared here, is stored as null
                // so callers only see a real value.
                if (!TextUtils.isEmpty(grade) && !grade.equals("请选择年级")) {
                    grade = grade;
                } else {
                    grade = null;
                }

                subject = json.getString("subject");
                // Same normalisation as grade: an empty value or the literal compared here becomes
                // null.
                if (!TextUtils.isEmpty(subject) && !subject.equals("请选择学科")) {
                    subject = subject;
                } else {
                    subject = null;
                }

                // A missing "is_top" means a normal post; when present, the raw int is stored
                // without checking it against NORMAL_POST or TOP_POST.
                if (json.has("is_top")) {
                    postType = json.getInt("is_top");
                } else {
                    postType = NORMAL_POST;
                }

                // The share URLs default to an empty string rather than null when the server omits
                // them.
                if (json.has("shared_url")) {
                    shared_url = json.getString("shared_url");
                } else {
                    shared_url = "";
                }
                if (json.has("shared_img_url")) {
                    shared_img_url = json.getString("shared_img_url");
                } else {
                    shared_img_url = "";
                }

                // Creates the status object before setResolveStatus, which calls getPostStatus and
                // would otherwise get null.
                setPostStatus(6);
                // the server's "status" is 0 for a solved post
                int isSolved = 1 - json.getInt("status");
                // Example: server status 0 gives isSolved 1, marked solved; server status 1 gives
                // isSolved 0, marked unsolved.
                setResolveStatus(isSolved);
                if (isSolved == 1)
                    getPostStatus().markThisQuestionAsSolved();
                // getInt returns an int, but storing it in a long makes the multiplication below
                // use long arithmetic; for example, 1500000000 seconds becomes 1500000000000 ms
                // without overflowing.
                long tempTime = json.getInt("publish_time_int");

                // A zero or negative timestamp leaves submit_time at its default of 0.
                if (tempTime > 0) {
                    submit_time = tempTime * 1000;
                    AppLog.logDebug("getting time: ", "current time is " + System.currentTimeMillis() + " submit time is " + tempTime + "--" + submit_time);
                }
                if (json.has("filtered_tag")) {
                    filteredTag = json.getString("filtered_tag");
                }
                // referred_users is a string that holds a JSON array whose elements are themselves
                // JSON object strings. Each one becomes a User with only an id and a name.
                if (json.has("referred_users")) {
                    String logInfoArray = json.getString("referred_users");
                    try {
                        JSONArray usersJson = new JSONArray(logInfoArray);
                        int length = usersJson.length();
                        // The array is sized before the loop, so a failure on element k leaves
                        // slots k and above null, and the post is still built because this try has
                        // its own catch.
                        referredFriends = new User[length];
                        for (int i = 0; i < length; i++) {
                            logInfoArray = usersJson.getString(i);
                            JSONObject userJson = new JSONObject(logInfoArray);
                            User user = new User();
                            user.setUserId(userJson.getInt("user_id"));
                            user.setUserName(userJson.getString("user_name"));
                            AppLog.logDebug("Post", "referred users: " + user.getUserId() + " name : " + user.getUserName());
                            referredFriends[i] = user;
                        }
                    } catch (Exception e) {
                        AppLog.logVerbose("Post", "constructing error: setting referred users from json array");
                    }

                }
                if (json.has("new_thumbnail_url")) {
                    newQuestionThumbUrl = json.getString("new_thumbnail_url");
                }
            }


        } catch (Exception e) {
            AppLog.logVerbose("Constructing Question", e.toString());
        }
    }

    /**
     * Fills this instance rather than a new one and returns it for chaining. The post id and
     * search question id come from the arguments, not the JSON, and audio support is always true.
     * There is no ad branch and no grade or subject normalisation. reward and status are required
     * here, so a missing one stops the fill at that point.
     */
    public Post fromFavoriteJSON(JSONObject json, Collection collection, long post_id, long search_result_question_id) {
        try {

            int user_certify = 0;

            if (json.has("user_certify")) {
                try {
                    user_certify = json.getInt("user_certify");
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing post, error: " + e.toString());
                }
            }
            int lv = 0;
            if (json.has("user_star")) {
                lv = json.getInt("user_star");
                if(json.has("siyecao_url") && lv > 0) {
                    String siyecaoUrl = json.getString("siyecao_url");
                    if(!TextUtils.isEmpty(siyecaoUrl)) {
                        AppPreferences.getInstance().putString("SP_FIRST_FCLOVER_LEVEL_" + lv, siyecaoUrl).applyChanges();
                    }
                }
            }

            setUser(json.getInt("user_id"), json.getString("user_name"), json.getString("user_photo_url"), user_certify, lv, true);
            // collectionId is copied from the collection argument so getCollectionId can report
            // which collection the favourite came from.
            collectionId = collection.getCollectionId();
            this.postId = post_id;
            this.search_result_question_id = search_result_question_id;
            questionThumbUrl = json.getString("thumbnail_url");
            photoUrl = json.getString("photo_url");
            question_information = json.getString("post_title");
            grade = json.getString("grade");
            subject = json.getString("subject");
            // The 1000L literal makes the product a long, so large second counts do not overflow
            // int.
            submit_time = json.getInt("publish_time_int") * 1000L;
            questionSquareTime = json.getString("publish_time");
            rewards = json.getInt("reward");
            replays_count = json.getInt("comment_num");
            // Same 1 minus server status derivation as the main constructor, where 0 from the
            // server means solved.
            resolve_status = 1 - json.getInt("status");
            setPostStatus(6);
            // Defaults to TYPE_QUESTION when the key is absent.
            postTarget = JsonDecoder.getIntOrDefault(json, "post_target", TYPE_QUESTION);
            if (json.has("filtered_tag")) {
                filteredTag = json.getString("filtered_tag");
            }
            if (json.has("referred_users")) {
                String logInfoArray = json.getString("referred_users");
                try {
                    JSONArray usersJson = new JSONArray(logInfoArray);
                    int length = usersJson.length();
                    referredFriends = new User[length];
                    for (int i = 0; i < length; i++) {
                        logInfoArray = usersJson.getString(i);
                        JSONObject userJson = new JSONObject(logInfoArray);
                        User user = new User();
                        user.setUserId(userJson.getInt("user_id"));
                        user.setUserName(userJson.getString("user_name"));
                        AppLog.logDebug("Post", "referred users: " + user.getUserId() + " name : " + user.getUserName());
                        referredFriends[i] = user;
                    }
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing error: setting referred users from json array");
                }

            }

        } catch (Exception e) {
            AppLog.logVerbose("Post", "constructing post, from favorite: error: " + e.toString());
        }
        return this;
    }

    /**
     * Audio support is always set to true when the user comes from a UserInfo.
     */
    public void setUser(UserInfo ui) {
        setUser(ui.userID, ui.getName(), ui.iconURL, ui.getUserCertify(), ui.getFcloverLevel(), true);
    }

    /**
     * Replaces any existing user with a new User instance; earlier references to the old user are
     * not updated.
     */
    public void setUser(int userId, String userName, String userIconUrl, int user_certify, int lv, boolean audioSupported) {
        user = new User(userId, userName, userIconUrl, user_certify, lv, audioSupported);
    }

    public void setQuestionThumbUrl(String questionThumbUrl) {
        this.questionThumbUrl = questionThumbUrl;
    }

    public void setQuestionSquareTime(String questionSquareTime) {
        this.questionSquareTime = questionSquareTime;
    }

    public void setPostId(long post_id) {
        this.postId = post_id;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setSearchResultQuestionId(long search_result_question_id) {
        this.search_result_question_id = search_result_question_id;
    }

    public void setSubmitTime(long submit_time) {
        this.submit_time = submit_time;
    }

    public void setQuestionInformation(String question_information) {
        this.question_information = question_information;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCoinsCount(int coins_count) {
        this.coins_count = coins_count;
    }

    public void setReplysCount(int replays_count) {
        this.replays_count = replays_count;
    }

    public void setRewards(int rewards) {
        this.rewards = rewards;
    }


    public void setPostType(int postType) {
        this.postType = postType;
    }

    public int getPostType() {
        return this.postType;
    }

    /**
     * Callers never get null; an unset URL reads as an empty string.
     */
    public String getShared_url() {
        if (shared_url == null)
            return "";
        return shared_url;
    }

    public void setShared_url(String shared_url) {
        this.shared_url = shared_url;
    }

    public String getShareImageUrl() {
        return this.shared_img_url;
    }

    public void setShareImageUrl(String iUrl) {
        this.shared_img_url = iUrl;
    }

    /**
     * 1 marks the status object solved and any other value marks it unsolved. Requires
     * setPostStatus to have run first, since getPostStatus returns null before that.
     */
    public void setResolveStatus(int resolveStatus) {
        this.resolve_status = resolveStatus;
        if (resolve_status == 1) {
            getPostStatus().markThisQuestionAsSolved();
        } else if (resolve_status != 1) {
            getPostStatus().markThisQuestionAsUnsolved();
        }
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public long getPostId() {
        return postId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getQuestionSquareTime() {
        return questionSquareTime;
    }

    public String getQuestionThumbUrl() {
        return questionThumbUrl;
    }

    public long getSubmitTime() {
        return submit_time;
    }

    @Override
    public String getQuestionInformation() {
        return question_information;
    }

    @Override
    public String getGrade() {
        return grade;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public int getCoinsCount() {
        return coins_count;
    }

    public int getReplysCount() {
        return replays_count;
    }

    public int getRewards() {
        return rewards;
    }

    public QuestionListItem getPostStatus() {
        return status;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public long getSearchResultQuestionId() {
        return search_result_question_id;
    }

    public int getResolveStatus() {
        return resolve_status;
    }

    /**
     * Creates the status object on first use. Codes 6, 5 and 4 get their fixed status texts; any
     * other code only updates the number and keeps the previous text, or none.
     */
    public void setPostStatus(int questionStatus) {
        if (status == null) {
            status = new QuestionListItem();
        }
        status.questionStatus = questionStatus;
        switch (questionStatus) {
            case 6:
                status.statusText = "问题提交到广场成功";
                break;
            case 5:
                status.statusText = "问题提交到广场失败";
                break;
            case 4:
                status.statusText = "问题正在提交至广场中";
                break;
            default:
                break;
        }
    }

    /**
     * For code 6 the post's own title is shown instead of a status message; the other codes return
     * the text set by setPostStatus.
     */
    public String getStatusText() {
        if (status.questionStatus == 6) {
            return getQuestionInformation();
        } else
            return status.statusText;
    }

    public int getIsFiguredOut() {
        return isFiguredOut;
    }

    public void setIsFiguredOut(int isFiguredOut) {
        this.isFiguredOut = isFiguredOut;
    }

    public User[] getReferedFriends() {
        return referredFriends;
    }

    public void setReferedFriends(User[] users) {
        this.referredFriends = users;
    }

    /**
     * Copies the list into a new array so later changes to the list do not affect the post; a null
     * list clears the field.
     */
    public void setReferedFriends(ArrayList<User> users) {
        if (users == null) {
            referredFriends = null;
            return;
        }
        referredFriends = new User[users.size()];
        for (int i = 0; i < referredFriends.length; i++) {
            referredFriends[i] = users.get(i);
        }
    }

    public int getInMyNoteBook() {
        return inMyNoteBook;
    }

    public void setInMyNoteBook(int inMyNoteBook) {
        this.inMyNoteBook = inMyNoteBook;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public ShareCard getPostAD() {
        return postAD;
    }

    public void setPostAD(ShareCard postAD) {
        this.postAD = postAD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // An ad post has no user and no status: a flag says whether the user's fields follow, and
        // its status is written as 0.
        parcel.writeInt(user != null ? 1 : 0);
        if (user != null) {
            parcel.writeInt(user.getUserId());
            parcel.writeString(user.getUserName());
            parcel.writeString(user.getIconUrl());
            parcel.writeInt(user.getUserCertify());
            parcel.writeInt(user.getFcloverLevel());
            parcel.writeInt(user.isAudioSupported() ? 1 : 0);
        }
        // Everything from here on must stay in the same order and use the same types as the reads
        // in createFromParcel.
        parcel.writeLong(postId);
        parcel.writeLong(search_result_question_id);
        parcel.writeString(questionThumbUrl);
        parcel.writeString(photoUrl);
        parcel.writeString(question_information);
        parcel.writeString(questionSquareTime);
        parcel.writeLong(submit_time);
        parcel.writeString(grade);
        parcel.writeString(subject);
        parcel.writeInt(rewards);
        parcel.writeInt(replays_count);
        // A post without status writes 0. The reader passes it to setPostStatus, which still
        // creates a status object, so the rebuilt post has a non-null status with code 0.
        parcel.writeInt(status != null ? status.questionStatus : 0);
        parcel.writeInt(resolve_status);
        parcel.writeString(shared_url);
        parcel.writeInt(isFiguredOut);
        parcel.writeInt(postType);
        parcel.writeString(shared_img_url);
        parcel.writeString(newQuestionThumbUrl);
        parcel.writeInt(imageWidth);
        parcel.writeInt(imageHeight);
        // A null array is written as a null marker and comes back as null from
        // readParcelableArray, keeping referredFriends null.
        parcel.writeParcelableArray(referredFriends, 0);
        parcel.writeInt(postTarget);
        parcel.writeString(filteredTag);
        parcel.writeString(client_image_name);
        parcel.writeInt(inMyNoteBook);
        parcel.writeInt(deleteStatus);
        // writeSerializable only accepts Serializable values, so ShareCard has to implement
        // Serializable; the reader casts it back.
        parcel.writeSerializable(postAD);
    }

    /**
     * Raw Creator type, so createFromParcel returns Object, which the framework casts to Post.
     */
    public static final Creator<Post> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            Post post = new Post();
            // The flag written first by writeToParcel; 1 means the six user fields follow,
            // otherwise the post stays without a user, as an ad post does.
            if (parcel.readInt() == 1) {
                int user_id = parcel.readInt();
                String name = parcel.readString();
                String iconUrl = parcel.readString();
                int user_certify = parcel.readInt();
                int lv = parcel.readInt();
                boolean supportAudio = parcel.readInt() == 1;
                post.setUser(user_id, name, iconUrl, user_certify, lv, supportAudio);
                AppLog.logDebug("create question using parcelable", "name: " + name + " iconUrl: " + iconUrl + ", user_certify:" + user_certify);
            }

            post.postId = parcel.readLong();
            post.search_result_question_id = parcel.readLong();
            post.questionThumbUrl = parcel.readString();
            post.photoUrl = parcel.readString();
            post.question_information = parcel.readString();
            post.questionSquareTime = parcel.readString();
            post.submit_time = parcel.readLong();
            post.grade = parcel.readString();
            post.subject = parcel.readString();
            post.rewards = parcel.readInt();
            post.replays_count = parcel.readInt();
            // setPostStatus runs before resolve_status is read, so the status object exists when
            // the next lines mark it solved.
            post.setPostStatus(parcel.readInt());
            post.resolve_status = parcel.readInt();
            if (post.resolve_status == 1)
                post.getPostStatus().markThisQuestionAsSolved();
            post.shared_url = parcel.readString();
            post.isFiguredOut = parcel.readInt();
            post.postType = parcel.readInt();
            post.shared_img_url = parcel.readString();
            post.newQuestionThumbUrl = parcel.readString();
            post.imageWidth = parcel.readInt();
            post.imageHeight = parcel.readInt();

            // readParcelableArray returns Parcelable[], so the elements are copied into a new
            // User[]; User's class loader lets the framework instantiate them.
            Parcelable[] friends = parcel.readParcelableArray(User.class.getClassLoader());
            if (friends != null) {
                post.referredFriends = new User[friends.length];
                System.arraycopy(friends, 0, post.referredFriends, 0, friends.length);
            }
            post.postTarget = parcel.readInt();
            post.filteredTag = parcel.readString();
            post.client_image_name = parcel.readString();
            post.inMyNoteBook = parcel.readInt();
            post.deleteStatus = parcel.readInt();
            post.postAD = (ShareCard) parcel.readSerializable();
            return post;
        }

        @Override
        public Object[] newArray(int i) {
            return new Post[i];
        }
    };

    @Override
    public int compareTo(Post q2) {
        if (getSubmitTime() < q2.getSubmitTime())
            return 1;
        if (getSubmitTime() == q2.getSubmitTime())
            return 0;
        return -1;
    }

    @Override
    public QuestionListItem getStatus() {
        return getPostStatus();
    }

    @Override
    public String getDisplayTime() {
        // Formats the millisecond submit time relative to now.
        return TimeUtils.formatRelative(getSubmitTime());
    }

    @Override
    public int getAskableType() {
        return 2;
    }

    @Override
    public String getKnowledgePoint() {
        return knowledgePoint;
    }

    @Override
    public long getCollectionId() {
        return collectionId;
    }

    /**
     * True only when postTarget equals TYPE_SPAM (2).
     */
    public boolean isSpam() {
        return postTarget == TYPE_SPAM;
    }

    public int getPostTarget() {
        return postTarget;
    }

    public void setPostTarget(int postTarget) {
        this.postTarget = postTarget;
    }

    public String getFilteredTag() {
        return filteredTag;
    }

    public void setFilteredTag(String filteredTag) {
        this.filteredTag = filteredTag;
    }

    public String getClientImageName() {
        return client_image_name;
    }

    public void setClientImageName(String client_image_name) {
        this.client_image_name = client_image_name;
    }

    public String getNewQuestionThumbUrl() {
        return newQuestionThumbUrl;
    }

    @Override
    public int getCollectionListViewType() {
        return 1;
    }

    @Override
    public String[] getAccessImageInCollectionListView() {
        return new String[]{getPhotoUrl(), getClientImageName()};
    }
}
