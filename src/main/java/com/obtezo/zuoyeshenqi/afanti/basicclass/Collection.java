/*
 * Represents one saved item: a user-written note with question, answer and summary parts, a
 * searched question, or a post. fromCollectionJSON fills it from a server record and picks what to
 * build from the note_source bits and the search and post ids. getAskableType then reports 2 when
 * a post is set, 1 for a question and 0 otherwise, and the display getters branch on that. Each
 * Part holds a description and images, and static helpers flatten the three parts into lists. The
 * object and its Parts are Parcelable, and CREATOR reads fields in the exact order writeToParcel
 * writes them.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.BaseCollection;
import unnamed.CollectionItem;
import unnamed.QuestionListItem;
import unnamed.TimeUtils;

/** Collection is the access entity of Question, Post or other ask item. **/
public class Collection extends BaseCollection implements CollectionItem, Parcelable {
    public static final int ADDED = 0;
    public static final int DELETED = 1;

    private static final String TAG = "Collection";

    public static class CollectionRef{
        public Collection collection;

    }

    public static String getTag() {
        return TAG;
    }

    public static Creator<Collection> getCreator() {
        return CREATOR;
    }

    private String grade;
    private String subject;
    /**
     * Only questionStatus of this item is used here. setStatus(int) creates it on demand, and
     * writeToParcel sends just that number.
     */
    private QuestionListItem status;
    private String shareUrl;
    private int handleStatus;
    private long collectionId;


    /**
     * Note contents. They are set from JSON only when the lowest source bit is on, or restored
     * from a parcel, and each may be null.
     */
    private Part questionPart;
    private Part answerPart;
    private Part summaryPart;

    public static class Part implements Parcelable{
        private String description;
        /**
         * Null when the part has no image urls. getPart never stores an empty array, because
         * splitting "#" alone yields no elements.
         */
        private UploadableImage[] images;

        public UploadableImage[] getImages() {
            return images;
        }

        public Part setImages(UploadableImage[] images) {
            this.images = images;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Part setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            // A null images array is written as a null marker and read back as null, so the part's
            // no-images state survives.
            dest.writeParcelableArray(images, 0);
        }

        public static final Creator<Part> CREATOR = new Creator<Part>() {
            @Override
            public Part createFromParcel(Parcel source) {
                Part part = new Part();
                part.description = source.readString();
                // Parcel returns a Parcelable[], which cannot be cast to UploadableImage[].
                // Copying the elements into a correctly typed array avoids a ClassCastException.
                Parcelable[] parcelables = source.readParcelableArray(UploadableImage.class.getClassLoader());
                if(parcelables != null){
                    part.images = new UploadableImage[parcelables.length];
                    System.arraycopy(parcelables, 0, part.images, 0, parcelables.length);
                }
                return part;
            }

            @Override
            public Part[] newArray(int size) {
                return null;
            }
        };
    }

    /**
     * Bit field taken from note_source. The lowest bit marks a note that carries its own question,
     * answer and summary parts.
     */
    private int source = 0x0;

    private long localId; // id

    private int deleteStatus;

    /**
     * Fills this object from one server record. The required keys note_source, note_id, status,
     * image_search_id, post_id, create_time and update_time throw if absent, and so do grade and
     * subject once the note bit is set. The catch then logs and returns, leaving the object partly
     * filled. Optional detail keys are checked with has() first.
     */
    public void fromCollectionJSON(final JSONObject json) {
        try {

            source = json.getInt("note_source");
            // put basic information.
            setCollectionId(json.getLong("note_id"));
            setDeleteStatus(json.getInt("status"));

            final long search_id = json.getLong("image_search_id");
            final long post_id = json.getLong("post_id");

            // Server times are in seconds and are stored in milliseconds, e.g. 12 becomes 12000.
            serverCreateTime = json.getLong("create_time")*1000;
            serverUpdateTime = json.getLong("update_time")*1000;

            // The owner is set to the UserInfo singleton rather than read from the record.
            setUser(UserInfo.getInstance());

            // Every item loaded here gets questionStatus 2 and local version 0, whatever the
            // record says.
            setStatus(2);
            setLocalVersion(0);
            // createTime copies the server's creation time, while updateTime is the moment of
            // parsing.
            createTime = serverCreateTime;
            updateTime = System.currentTimeMillis();
            AppLog.logDebug(TAG, source + " - source");


            // Bit test, e.g. note_source 3 (binary 11) passes and 2 (binary 10) does not.
            if ((source & 1) == 1) {
                // add by grade
                setGrade(json.getString("grade"));
                setSubject(json.getString("subject"));
                // Each description and image list is optional. getPart returns null when both are
                // missing or empty.
                Part questionPart = getPart(json.has("note_question_description")?json.getString("note_question_description"):null,
                        json.has("note_question_image_urls")?json.getString("note_question_image_urls"):null);
                Part answerPart = getPart(json.has("note_answer_description")?json.getString("note_answer_description"):null,
                        json.has("note_answer_image_urls")?json.getString("note_answer_image_urls"):null);
                Part summaryPart = getPart(json.has("note_summary_description")?json.getString("note_summary_description"):null,
                        json.has("note_summary_image_urls")?json.getString("note_summary_image_urls"):null);
                setQuestionPart(questionPart);
                setAnswerPart(answerPart);
                setSummaryPart(summaryPart);
            }

            // A question and a post can both be set. Each one overwrites grade and subject, and
            // the post runs last, so its values win when both are present.
            if (search_id > 0 && json.has("image_search_detail")) {
                // this is a question.
                AppLog.logDebug(TAG, "this is a question");
                // The detail is read as a string and parsed again into a JSONObject before
                // Question consumes it.
                setQuestion(new Question().updateFromCollectionJson(new JSONObject(json.getString("image_search_detail")), this, search_id));
                setGrade(question.getGrade());
                setSubject(question.getSubject());
            }

            if (post_id > 0 && json.has("post_detail")) {
                // this is a post
                AppLog.logDebug(TAG, "This is a post");
                setPost(new Post().fromFavoriteJSON(new JSONObject(json.getString("post_detail")), this, post_id, search_id));
                setGrade(post.getGrade());
                setSubject(post.getSubject());
            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "fromCollectionJSON, error: " + e.toString());
        }
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }


    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }


    private Question question;
    private Post post;

    private User user;

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public Collection(){

    }


    public void setUser(User user) {
        this.user = user;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setStatus(QuestionListItem status) {
        this.status = status;
    }

    public void setStatus(int questionStatus) {
        if(status==null){
            status = new QuestionListItem();
        }
        status.questionStatus = questionStatus;
    }

    @Override
    public QuestionListItem getStatus() {
        return status;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public int getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(int handleStatus) {
        this.handleStatus = handleStatus;
    }

    @Override
    public String getGrade() {
        return grade;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Chooses preview text by item type: the question part's description for a note, the post's
     * text for a post, and the question's abstract otherwise. It returns null when the chosen
     * source is missing.
     */
    @Override
    public String getQuestionInformation() {
        String result = null;
        // 0: note, 2: post, 1: question
        if(getAskableType() == 0){
            result = questionPart != null?questionPart.description:null;
        }else if(getAskableType() == 2){
            result = post != null?post.getQuestionInformation():null;
        }else{
            result = question != null?question.getAbstract():null;
        }
        return result;
    }

    @Override
    public String getDisplayTime() {
        // Uses the edit time once one has been set (greater than 0), and the creation time
        // otherwise.
        return TimeUtils.formatRelative(editTime > 0?editTime: createTime);
    }

    @Override
    public int getAskableType() {
        // A post takes priority, so an item with both a post and a question is type 2.
        if (post != null)
            return 2;

        return (question != null) ? 1 : 0;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getKnowledgePoint() {
        return null;
    }

    @Override
    public long getCollectionId() {
        return collectionId;
    }

    public Part getQuestionPart() {
        return questionPart;
    }

    public void setQuestionPart(Part questionPart) {
        this.questionPart = questionPart;
    }

    public Part getAnswerPart() {
        return answerPart;
    }

    public void setAnswerPart(Part answerPart) {
        this.answerPart = answerPart;
    }

    public Part getSummaryPart() {
        return summaryPart;
    }

    public void setSummaryPart(Part summaryPart) {
        this.summaryPart = summaryPart;
    }

    /**
     * Builds a Part from a description and a '#'-separated url list, e.g. "a.jpg#b.jpg" gives two
     * UploadableImages with those urls. It returns null when both inputs are null or empty, so
     * callers get no part rather than an empty one.
     */
    private Part getPart(final String description, final String urls){
        AppLog.logDebug(TAG, "getPart: description is " + description + " urls are " + urls);
        if(TextUtils.isEmpty(description) && TextUtils.isEmpty(urls)){
            return null;
        }

        Part part = new Part();
        part.setDescription(description);
        String[] imageUrls = null;
        if(!TextUtils.isEmpty(urls)){
            imageUrls = urls.split("#");

        }
        if(imageUrls != null && imageUrls.length > 0){
            UploadableImage[] images = new UploadableImage[imageUrls.length];
            for(int i = 0; i < imageUrls.length; i++){
                if(images[i] == null){
                    images[i] = new UploadableImage();
                }
                images[i].setUrl(imageUrls[i]);
            }
            part.setImages(images);
        }
        return part;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The parcel order is a contract with CREATOR: each write must be matched by a read of the
        // same type at the same position. handleStatus and localVersion are each written twice and
        // read twice, which keeps that alignment.
        dest.writeLong(collectionId);
        // Only the question status number is sent. On read, setStatus(int) rebuilds a
        // QuestionListItem holding just that number.
        dest.writeInt(status==null?0:status.questionStatus);
        dest.writeInt(handleStatus);
        dest.writeInt(deleteStatus);
        dest.writeLong(localId);
        dest.writeInt(localVersion);
        dest.writeInt(source);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(shareUrl);
        dest.writeInt(handleStatus);
        // Nested objects may be null. writeParcelable writes a null marker, and readParcelable
        // returns null for it.
        dest.writeParcelable(post, 0);
        dest.writeParcelable(question, 0);
        dest.writeParcelable(user, 0);
        dest.writeInt(version);
        dest.writeInt(localVersion);
        dest.writeLong(createTime);
        dest.writeLong(editTime);
        dest.writeLong(updateTime);
        dest.writeLong(serverCreateTime);
        dest.writeLong(serverUpdateTime);
        dest.writeParcelable(questionPart, 0);
        dest.writeParcelable(answerPart, 0);
        dest.writeParcelable(summaryPart, 0);
    }

    public static final Creator<Collection> CREATOR = new Creator<Collection>() {
        @Override
        public Collection createFromParcel(final Parcel parcel) {
            Collection collection = new Collection();
            collection.setCollectionId(parcel.readLong());

            collection.setStatus(parcel.readInt());
            collection.setHandleStatus(parcel.readInt());
            collection.setDeleteStatus(parcel.readInt());

            collection.setLocalId(parcel.readLong());
            collection.localVersion = parcel.readInt();

            collection.setSource(parcel.readInt());

            collection.setGrade(parcel.readString());
            collection.setSubject(parcel.readString());
            collection.setShareUrl(parcel.readString());

            // Second handleStatus value, matching the second write. It replaces the first read
            // with the same number.
            collection.setHandleStatus(parcel.readInt());

            // Each nested type is read with its own class loader, so Android can find its CREATOR.
            collection.setPost((Post) parcel.readParcelable(Post.class.getClassLoader()));
            collection.setQuestion((Question) parcel.readParcelable(Question.class.getClassLoader()));
            collection.setUser((User) parcel.readParcelable(User.class.getClassLoader()));

            // These inherited fields are assigned directly. localVersion is read a second time
            // here, and this later value is the one kept.
            collection.version = parcel.readInt();
            collection.localVersion = parcel.readInt();
            collection.createTime = parcel.readLong();
            collection.editTime = parcel.readLong();
            collection.updateTime = parcel.readLong();
            collection.serverCreateTime = parcel.readLong();
            collection.serverUpdateTime = parcel.readLong();
            collection.setQuestionPart((Part) parcel.readParcelable(Part.class.getClassLoader()));
            collection.setAnswerPart((Part) parcel.readParcelable(Part.class.getClassLoader()));
            collection.setSummaryPart((Part) parcel.readParcelable(Part.class.getClassLoader()));
            return collection;
        }

        @Override
        public Collection[] newArray(final int size) {
            return null;
        }
    };

    /**
     * Only a question-only item can count as solved. A note, or a post even with a question
     * attached, returns false.
     */
    public boolean whetherSolved() {
        if(question == null || post != null){
            return false;
        }

        return question.isSolved();
    }

    public String getQuestionAbstract(){
        return question != null?question.getAbstract():"";
    }

    @Override
    public int getCollectionListViewType(){
        // Posts and notes share list view type 1. Only a question-only item lets the Question
        // choose.
        if(question == null || post != null){
            return 1;
        }

        return question.getCollectionListViewType();
    }

    /**
     * Returns url and client image name. The question is checked before the post here, so an item
     * holding both shows the question's images, unlike getAskableType. For a note without
     * question-part images both entries stay null, and a missing url or name on the first image
     * becomes an empty string.
     */
    @Override
    public String[] getAccessImageInCollectionListView(){
        if(question != null){
            return question.getAccessImageInCollectionListView();
        }else if(post != null){
            return post.getAccessImageInCollectionListView();
        }else {
            String[] result = new String[2];
            UploadableImage[] images = questionPart != null ? questionPart.getImages() : null;
            if(images != null && images.length != 0){
                UploadableImage image  = images[0];
                result[0] = image.getUrl() == null?"":image.getUrl();
                result[1] = image.getClientImageName() == null?"":image.getClientImageName();
            }
            return result;
        }
    }

    /**
     * Returns exactly three entries in the order question, answer, summary. A missing part gives
     * "", but a part with a null description adds null.
     */
    public static ArrayList<String> getDescriptionFromCollection(Collection collection){
        ArrayList<String> list = new ArrayList<>();
        list.add(collection.getQuestionPart() == null?"":collection.getQuestionPart().getDescription());
        list.add(collection.getAnswerPart() == null?"":collection.getAnswerPart().getDescription());
        list.add(collection.getSummaryPart() == null?"":collection.getSummaryPart().getDescription());
        return list;
    }


    /**
     * Returns three lists in the order question, answer, summary. A missing part, or one without
     * images, gives an empty list, so callers can index 0 to 2 without null checks.
     */
    public static ArrayList<ArrayList<UploadableImage>> getImagesFromCollection(Collection collection){
        ArrayList<ArrayList<UploadableImage>> list = new ArrayList<ArrayList<UploadableImage>>(3);
        list.add(getArrayListUploadableImage(collection.getQuestionPart()));
        list.add(getArrayListUploadableImage(collection.getAnswerPart()));
        list.add(getArrayListUploadableImage(collection.getSummaryPart()));
        return list;
    }

    private static ArrayList<UploadableImage> getArrayListUploadableImage(final Part part){
        ArrayList<UploadableImage> list;
        if (part == null || part.getImages() == null) {
            list = new ArrayList<>();
        } else {
            // Copied into a resizable ArrayList, so callers can add or remove entries without
            // changing the part's array. The UploadableImage objects themselves are shared.
            list = new ArrayList<>(Arrays.asList(part.getImages()));
        }
        return list;
    }

}
