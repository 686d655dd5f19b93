/*
 * Holds one photo-search question: its status, its user, the answer metadata and some display
 * flags, and lets it move between Android components as a Parcelable. JSON enters through
 * updateFromJson, updateSharedInfoFromJson or updateFromCollectionJson. The first and last of
 * these turn is_figured_out into a status code and pass it to updateStatus, which keeps
 * statusInfo's code and texts in step. A solved answer from updateFromJson also has its HTML saved
 * to a file named after the search id. Display helpers such as getStatusText, getAnimDuration,
 * getRecognizedIconRes and getCollectionListViewType read that status and recognizedTag.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.FileUtil;
import unnamed.QuestionListItem;
import unnamed.SearchResult;
import unnamed.StorageUtils;
import unnamed.TimeUtils;

public class Question implements SearchResult,Parcelable,Comparable {
	private User user;
	/**
	 * Set only by updateFromCollectionJson and not carried through a Parcel, so a restored
	 * question reports 0.
	 */
	private long collectionId;

	/**
	 * Status codes kept in statusInfo.questionStatus; updateStatus gives each a text, and the JSON
	 * updaters derive 0 to 2 as 2 minus is_figured_out.
	 */
	public static final int STATUS_UPLOADING=-2;
	public static final int STATUS_DOWNLOADING_ANSWER=-3;
	public static final int STATUS_UPLOAD_FAILED=-1;
	public static final int STATUS_SEARCHING=0;
	public static final int STATUS_SOLVED=1;
	public static final int STATUS_NOT_FOUND=2;
	public static final int STATUS_NETWORK_ERROR=3;

	/**
	 * Tags above this base mark a recognition outcome that changes the icon and animation;
	 * isRecognized accepts 10001 through 20000.
	 */
	public static final int RECOGNIZED_TAG_BASE=10000;
	public static final int RECOGNIZED_TOTALLY_BLACK=RECOGNIZED_TAG_BASE+1;
	public static final int RECOGNIZED_NOT_CLEAR=RECOGNIZED_TAG_BASE+2;
	public static final int RECOGNIZED_NOT_CLEAR_ALT=RECOGNIZED_TAG_BASE+3;

	public static final int ASKABLE_TYPE=1;
	public static final int ASKABLE_TYPE_NONE=0;

	/**
	 * Read once from resources when the class first loads, so the application's global context
	 * must already exist by then; getAnimDuration multiplies it by a frame count.
	 */
	private static final int FRAME_DURATION= LeshangxueApplication.getGlobalContext().getResources().
			getInteger(R.integer.anim_search_frame_duration);

    private String subject;
    private String grade;
    private String knowledgePoint;
    /**
     * Created lazily by updateStatus; getStatusText, isSolved and writeToParcel read it without a
     * null check, so a status must be set before they run.
     */
    private QuestionListItem statusInfo;
    private long searchId;
    private int costTime;
    private String sharedUrl;
    private String abstractText;
    private int inMyNotebook;
    private String localPath;
    private String questionText;
    private String thumbnailUrl;
    private String photoUrl;
    private int displayMode=1;
    private int weight;
    private int searchType;
    private String title;
    private long createTime;
    private int index;
    private int viewCount;
    private int loadState;
    private int recognizedTag;
    private int enabledToSquare;
	private int collectionFlag;
	private int pendingState=0; //是否是待处理的提问
	private String sourceTag;
    private String imageUrl;
	private int showGuide;

	/**
	 * Casts the argument to Question, so comparing with any other type throws ClassCastException;
	 * the order is compareByCreateTime's newest-first.
	 */
	@Override
	public int compareTo(Object another) {
		Question q=(Question)another;
		return this.compareByCreateTime(q);
	}

	public Question(){

    }

    /**
     * The last argument goes to updateStatus as the status code, while loadState itself starts at
     * 0; the user comes from the UserInfo singleton.
     */
    public Question(String title,long createTime,int type,String questionText,int loadstate){
        this.title=title;
        this.createTime=createTime;
        this.setCurrentUser(UserInfo.getInstance());
        this.questionText=questionText;
        this.updateStatus(loadstate);
        this.loadState=0;
    }

    public Question updateFromJson(JSONObject json){
        // Any exception ends the update at the failing step; fields assigned before it keep their
        // new values, and the same object is returned either way.
        try {
            if(json.has("image_search_id"))
                this.searchId=json.getLong("image_search_id");

            // Maps is_figured_out to a status: 1 gives 1 (solved), 0 gives 2 (not found), 2 gives
            // 0 (searching). A missing key throws here, so every later field is skipped.
            int askStatus=2-json.getInt("is_figured_out");
            this.updateStatus(askStatus);
            if(askStatus==1){
                if(json.has("cost_time"))
                    this.costTime=json.getInt("cost_time");
                if(json.has("subject"))
                    this.subject=json.getString("subject");
                if(json.has("grade"))
                    this.grade=json.getString("grade");
                if(json.has("knowledge_point"))
                    this.knowledgePoint=json.getString("knowledge_point");
                if(json.has("abstract"))
                    this.abstractText=json.getString("abstract");
				if(json.has("answer_html_content")){
					String answer=json.getString("answer_html_content");
					if(!TextUtils.isEmpty(answer)){
						String basePath= StorageUtils.getAnswerDirPath(LeshangxueApplication.getGlobalContext());
						if(basePath!=null){
							// Needs searchId read first because it names the file, e.g. id 42
							// writes 42.html in the answer directory; nothing is written for an
							// empty answer or a null directory path.
							FileUtil.writeFile(answer,basePath+ File.separator +this.searchId+".html");
						}
					}

				}
            }
            if(json.has("recognized_tag")){
                this.recognizedTag=json.getInt("recognized_tag");
            }
            if(json.has("enabled_to_square")) {
                this.enabledToSquare=json.getInt("enabled_to_square");
            }
            if(json.has("in_my_notebook")){
            	this.inMyNotebook=json.getInt("in_my_notebook");
            }
			if(json.has("show_guide")){
				this.showGuide=json.getInt("show_guide");
			}
			// 0: the answer file is plain HTML; 1 (the default): it is encoded
			if(json.has("display_mode")){
				this.displayMode=json.getInt("display_mode");
			}
        }
        catch (Exception e){
            AppLog.logVerbose("Question","constructing question, error: " + e.toString());
        }
        return this;
    }

    /**
     * Copies only the keys that are present; absent keys leave the old values, and a JSON error
     * stops at the failing key and is logged.
     */
    public Question updateSharedInfoFromJson(JSONObject json){
        try {
            if(json.has("image_search_id"))
                this.searchId=json.getLong("image_search_id");
            if(json.has("shared_url"))
                this.sharedUrl=json.getString("shared_url");
            if(json.has("image_url"))
                this.imageUrl = json.getString("image_url");
        }catch (JSONException e){
            AppLog.logVerbose("Question", "Error " + e);
        }
        return this;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    /**
     * User, collection id, search id and create time are set first; after that the keys are read
     * without has checks, so any missing one throws and leaves the remaining fields unset.
     */
    public Question updateFromCollectionJson(JSONObject json,Collection collection,long searchId){
        try {
			this.user=UserInfo.getInstance();
            this.collectionId=collection.getCollectionId();
            this.searchId=searchId;
            this.createTime=collection.getCreateTime();

            int askStatus=2-json.getInt("is_figured_out");
			//reset status to 2 when status is 0
			if(askStatus==0)
				askStatus=2;
			thumbnailUrl=json.getString("thumbnail_url");
			photoUrl=json.getString("photo_url");
			if(json.has("share_url")){
				this.sharedUrl=json.getString("share_url");
			}
            this.updateStatus(askStatus);
            if(askStatus==1){
                this.costTime=json.getInt("cost_time");
                this.subject=json.getString("subject");
                this.abstractText=json.getString("abstract");
                this.knowledgePoint=json.getString("knowledge_point");
            }
            this.recognizedTag=json.getInt("recognized_tag");
            this.enabledToSquare=json.getInt("enabled_to_square");
        }
        catch (Exception e){
            AppLog.logVerbose("Question","constructing question, error: " + e.toString());
        }
        return this;
    }

    public void setUserById(int uid)
	{
		// A matching id reuses the full current profile; any other id gets a placeholder with
		// empty name and icon URL and zero certify and level.
		if(uid==UserInfo.getInstance().getUserId())
		{
			this.setCurrentUser(UserInfo.getInstance());
		}
		else
		{
			this.setUserInfo(uid, "", "", 0, 0);
		}
	}

    public void setCurrentUser(UserInfo ui){
        // Builds a new User from the UserInfo singleton's current values plus the extra true flag,
        // so values read here are fixed at this moment.
        this.user=new User(UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserName(),
				UserInfo.getInstance().getIconUrl(), UserInfo.getInstance().getUserCertify(),
				UserInfo.getInstance().getFcloverLevel(), true);
    }

    public void setUserInfo(int uid, String userName, String portraitUrl,int userCertify,int fcloverLevel) {
		this.user=new User(uid,userName,portraitUrl,userCertify,fcloverLevel);
	}

	private void setWeight(int w){
        this.weight=w;
    }

    public void setQuestionText(String text){
        this.questionText=text;
    }

    public void setIndex(int idx){
        this.index=idx;
    }

    public void setCreateTime(long create_time) {
        this.createTime=create_time;
    }

    public void setTitle(String title){
        this.title=title;
    }

    public void setLocalPath(String localPath){
        this.localPath=localPath;
    }

    public void setSearchType(int searchType){
        this.searchType=searchType;
    }

    public void setSearchId(long id){
        this.searchId=id;
    }

    public void setCostTime(int costTime){
        this.costTime=costTime;
    }

    public void setGrade(String grade){
        this.grade=grade;
    }

    public void setSubject(String subject){
        this.subject=subject;
    }

    public void setKnowledgePoint(String knowledge){
        this.knowledgePoint=knowledge;
    }

    public void setAbstract(String abstractText){
        this.abstractText=abstractText;
    }

    public void setLoadState(int loadState){
        this.loadState=loadState;
    }

    public int getLoadState(){
		return this.loadState;
	}

	@Override
	public User getUser(){
		return user;
	}

	private int getWeight(){
        return this.weight;
    }

    public String getQuestionText(){
        return this.questionText;
    }

    public int getIndex(){
        return index;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public String getTitle(){
        return this.title;
    }

    public String getLocalPath(){
        return this.localPath;
    }

    public int getSearchType(){
        return this.searchType;
    }

	@Override
    public long getSearchResultQuestionId(){
        return this.searchId;
    }

	public QuestionListItem getStatusInfo() {
        return this.statusInfo;
    }

    public String getAbstract(){
        return this.abstractText;
    }

    public int getCostTime(){
        return this.costTime;
    }

    public String getSharedUrl() {
        // Never returns null: a missing URL comes back as the empty string.
        return sharedUrl == null?"":sharedUrl;
    }

	public void setSharedUrl(String url){
		this.sharedUrl=url;
	}

    public int getViewCount(){
        return viewCount;
    }

    public void setViewCount(int vc){
        viewCount=vc;
    }

    public void incrementViewCount(){
        viewCount++;
    }

    public void updateStatus(int status){
        // Only the upload-failed and not-found cases set optionsText; other codes keep the
        // previous optionsText, and an unlisted code keeps the old statusText while still storing
        // the new code.
        if(statusInfo==null)
            statusInfo=new QuestionListItem();
        statusInfo.questionStatus=status;
        switch (status){
			case STATUS_UPLOADING:
				statusInfo.statusText="问题上传中...";
				break;
			case STATUS_UPLOAD_FAILED:
				statusInfo.statusText="问题上传失败,点击重新尝试";
				statusInfo.optionsText="点击重新尝试";
				break;
			case STATUS_SEARCHING:
                statusInfo.statusText="问题查找中...";
                break;
            case STATUS_SOLVED:
                statusInfo.statusText="问题解答成功";
                break;
            case STATUS_NOT_FOUND:
                statusInfo.statusText="没搜到答案";
				statusInfo.optionsText="点击向学霸求助";
                break;
            case STATUS_NETWORK_ERROR:
                statusInfo.statusText="网络连接错误";
                break;
			case STATUS_DOWNLOADING_ANSWER:
				statusInfo.statusText="答案下载中...";
				break;
        }
    }

	public String getStatusText(){
		// A solved question with a positive cost time shows the time instead of the stored text,
		// e.g. costTime 3 gives 耗时3秒; zero falls back to statusText.
		return (statusInfo.questionStatus==STATUS_SOLVED && this.getCostTime()>0)? "耗时" + this.getCostTime() + "秒" : statusInfo.statusText;
	}

	public int getInMyNotebook() {
		return inMyNotebook;
	}
	public void setInMyNotebook(int inMyNotebook) {
		this.inMyNotebook=inMyNotebook;
	}

	public void setShowGuide(int showGuide) {
		this.showGuide=showGuide;
	}
	public int getShowGuide() {
		return showGuide;
	}

	public int compareByCreateTime(Question q){
		// Reverse chronological: createTime 100 against 200 returns 1, which places the older
		// question after the newer one, so a sorted list runs newest first.
		return (this.getCreateTime()<q.getCreateTime())? 1 : (this.getCreateTime()==q.getCreateTime() ? 0 : -1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match createFromParcel read for read, and user and statusInfo must be
		// non-null. Subject, grade, knowledge point, cost time, abstract, image URL and view
		// count, among others, are not written and come back at their defaults.
		dest.writeInt(this.user.getUserId());
		dest.writeString(this.user.getUserName());
		dest.writeString(this.user.getIconUrl());
		dest.writeInt(this.user.getUserCertify());
		dest.writeInt(this.user.getFcloverLevel());

		dest.writeLong(this.searchId);
		dest.writeLong(this.createTime);
		dest.writeString(this.title);
		dest.writeString(this.questionText);

		dest.writeInt(this.statusInfo.questionStatus);
		dest.writeInt(this.loadState);
		dest.writeString(this.sharedUrl);
		dest.writeString(this.thumbnailUrl);
		dest.writeString(this.photoUrl);
		dest.writeInt(this.recognizedTag);
		dest.writeInt(this.enabledToSquare);
		dest.writeInt(this.inMyNotebook);
		dest.writeInt(this.collectionFlag);
		dest.writeInt(this.pendingState);
		dest.writeString(this.sourceTag);
		dest.writeInt(this.showGuide);
		dest.writeInt(this.displayMode);
		dest.writeString(this.remark);
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}


	/**
	 * Rebuilds the question in the same order writeToParcel wrote it; the user comes back through
	 * setUserInfo rather than setCurrentUser.
	 */
	public static final Creator<Question> CREATOR=new Creator() {
		@Override
		public Question createFromParcel(Parcel source) {
			Question question=new Question();
			question.setUserInfo(source.readInt(), source.readString(), source.readString(),
					source.readInt(), source.readInt());
			question.setSearchId(source.readLong());
			question.setCreateTime(source.readLong());
			question.setTitle(source.readString());
			question.setQuestionText(source.readString());

			int status=source.readInt();
			question.updateStatus(status);
			int loadstate=source.readInt();
			question.setLoadState(loadstate);
			// A load state of 1 also marks the restored status item as solved, which works because
			// updateStatus has just created it.
			if(loadstate==1){
				question.getStatusInfo().markThisQuestionAsSolved();
			}

			question.setSharedUrl(source.readString());
			question.setThumbnailUrl(source.readString());
			question.setPhotoUrl(source.readString());
			question.setRecognizedTag(source.readInt());
			question.setEnabledToSquare(source.readInt());
			question.setInMyNotebook(source.readInt());
			question.setCollectionFlag(source.readInt());
			question.setPendingState(source.readInt());
			question.setSourceTag(source.readString());
			question.setShowGuide(source.readInt());
			question.setDisplayMode(source.readInt());
			question.setRemark(source.readString());
			return question;
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};

	@Override
	public QuestionListItem getStatus() {
		return this.getStatusInfo();
	}

	@Override
	public String getGrade() {
		return grade;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public String getKnowledgePoint() {
		return knowledgePoint;
	}

	@Override
	public String getQuestionInformation() {
		return "";
	}

	@Override
	public String getDisplayTime() {
		return TimeUtils.formatRelative(createTime);
	}

	@Override
	public int getAskableType() {
		return ASKABLE_TYPE;
	}

	@Override
	public long getCollectionId() {
		return collectionId;
	}

	/**
	 * Carried through the Parcel as the last string written and read.
	 */
	private String remark;
	public boolean isRecognized(){
		// Lower bound exclusive, upper inclusive: 10000 gives false, while 10001 and 20000 give
		// true.
		return (recognizedTag>RECOGNIZED_TAG_BASE && recognizedTag <=RECOGNIZED_TAG_BASE*2);
	}

	public int getRecognizedIconRes(){
		// Tags at or below the base, and tags above it other than the three listed, keep the
		// normal recognition animation.
		int anim=R.drawable.anim_recg_normal_11;
		if(recognizedTag>RECOGNIZED_TAG_BASE){
			switch (recognizedTag){
				case RECOGNIZED_TOTALLY_BLACK:
					anim=R.drawable.recognized_totally_black;
					break;
				case RECOGNIZED_NOT_CLEAR:
				case RECOGNIZED_NOT_CLEAR_ALT:
					anim=R.drawable.recognized_not_clear;
					break;
				default:
					break;
			}
		}
		return anim;
	}

	public int getRecognizedTag(){
		return recognizedTag;
	}

	public void setRecognizedTag(int tag){
		this.recognizedTag=tag;
	}

	public int getEnabledToSquare(){
		return enabledToSquare;
	}

	public void setEnabledToSquare(int ets){
		enabledToSquare=ets;
	}

	public void setCollectionFlag(int collectionFlag) {
		this.collectionFlag = collectionFlag;
	}

	public int getCollectionFlag() {
		return collectionFlag;
	}

	public boolean isSolved(){
		return statusInfo.questionStatus==STATUS_SOLVED;
	}

	@Override
	public int getCollectionListViewType() {
		// Gives 0 for a solved question and 1 for every other status; it needs statusInfo to be
		// set.
		return isSolved()? 0 : 1;
	}

	@Override
	public String[] getAccessImageInCollectionListView() {
		// Always two entries, photo URL first and title second; either may be null.
		return new String[]{this.getPhotoUrl(),this.getTitle()};
	}

	public long getAnimDuration() {
		long duration;
		// Frame counts: solved gives 6; otherwise the tag decides, with totally black 4, either
		// not-clear tag 6 and anything else 12. A null statusInfo skips the solved check.
		if(this.statusInfo!=null && (this.statusInfo.questionStatus==STATUS_SOLVED)){
			duration=6*FRAME_DURATION;
		}else{
			if(this.recognizedTag<=RECOGNIZED_TAG_BASE){
				duration=12*FRAME_DURATION;
			}else{
				switch(recognizedTag){
					case RECOGNIZED_TOTALLY_BLACK:
						duration=4*FRAME_DURATION;
						break;
					case RECOGNIZED_NOT_CLEAR:
					case RECOGNIZED_NOT_CLEAR_ALT:
					 	duration=6*FRAME_DURATION;
						break;
					default:
						duration=12*FRAME_DURATION;
						break;
				}
			}
		}
		return duration;
	}

	public int getPendingState() {
		return pendingState;
	}

	public void setPendingState(int ps) {
		this.pendingState = ps;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public void setSourceTag(String sourceTag) {
		this.sourceTag = sourceTag;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public String getRemark() {
		return this.remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
