/*
 * Models one comment in a discussion thread: its author and optional reply-to user, comment id and
 * time, thumbnail and full-size image URL lists, an optional audio clip and some text fields. It
 * is built from a Post, from a self-contained comment JSON object, or from a comment JSON whose
 * author is found in a shared user map or parsed from a separate users object. Both JSON
 * constructors catch and log every exception, so a bad field leaves it and every later field at
 * their defaults. The image lists come from splitting '#'-separated strings, and the index getters
 * return null instead of throwing when the index is past the end.
 */
package unnamed;

import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A comment item in a discussion view 
 *
 */
public class Discussion {
	
	private static final String TAG = "Discussion";

	private User user;
    private User replyUser;
	private long commentId;
	private String commentTime;
	
	/**
	 * Every constructor creates both lists empty through initLists, so addThumbnailUrls can append
	 * without a null check.
	 */
	private List<String> thumbnailUrls;
	private List<String> imageUrls;
    /**
     * Set only when the audios value yields a non-empty URL and a positive duration; otherwise it
     * stays null.
     */
    private AudioManager audio;
    private String grade;
    private String subject;
    private String questionInformation;
    
    /**
     * Never read from JSON; it changes only through setUpdateTime.
     */
    private long updateTime;
    
    private int status;
	/**
	 * Filled only by the single-argument JSON constructor; every other path leaves it 0.
	 */
	private int commentNum;

	public Discussion() {
		super();
		initLists();
	}
	
	private void initLists(){
		thumbnailUrls = new ArrayList<String>();
		imageUrls = new ArrayList<String>();
	}
	
	/**
	 * Copies only the author, time, grade, subject and text from the post; comment id, images,
	 * audio and status keep their defaults.
	 */
	public Discussion(Post post){
		super();
		initLists();
		user = post.getUser();
		commentTime = post.getQuestionSquareTime();
		grade = post.getGrade();
		subject = post.getSubject();
		questionInformation = post.getQuestionInformation();
	}
	
	public Discussion(JSONObject json){
		super();
		initLists();
		try {
			// A user_certify that is not an integer is logged and treated as 0 rather than ending
			// the whole parse.
			int userCertify = 0;
            if (json.has("user_certify")) {
                try {
                    userCertify = json.getInt("user_certify");
                } catch (Exception e) {
                    AppLog.logVerbose("Post", "constructing post, error: " + e.toString());
                    userCertify = 0;
                }
            }
            int userStar = 0;
            if (json.has("user_star")) {
                userStar = json.getInt("user_star");
                // For a starred user with a non-empty siyecao_url, the URL is stored in
                // AppPreferences under a key ending in the star count, e.g.
                // SP_FIRST_FCLOVER_LEVEL_3, before the User is built.
                if (json.has("siyecao_url") && userStar > 0) {
                    String adviseUrl = json.getString("siyecao_url");
					if (!TextUtils.isEmpty(adviseUrl)) {
						AppPreferences.getInstance().putString("SP_FIRST_FCLOVER_LEVEL_" + userStar, adviseUrl).applyChanges();
					}
                }
            }
            // The user is marked as supporting audio only when this value equals 1.
            int supportAudio = ObtezoUtils.getJsonInt(json, "support_audio", 1);
            user = new User(json.getInt("user_id"),
            		json.getString("user_name"),
            		json.getString("user_photo_url"),
            		userCertify,
                    userStar,
                    supportAudio == 1);
            user.initUserTags(json);

            // A reply target is built only when both id and name are present; it gets a fixed
            // photo URL, certify and star set to 0, and audio support set to true.
            if (json.has("reply_user_id") && json.has("reply_user_name")) {
                replyUser = new User(json.getInt("reply_user_id"), json.getString("reply_user_name"), "http://www.studyapp.example", 0, 0, true);
            }

			// comment_id, image_thumbnail_urls, image_urls, comment_content and comment_time are
			// all required: a missing one throws into the outer catch and leaves it and every
			// later field unset.
			commentId = json.getLong("comment_id");
			addThumbnailUrls(json.getString("image_thumbnail_urls"));
			setImageUrls(json.getString("image_urls"));
            
            if (json.has("audios") && !TextUtils.isEmpty(json.getString("audios"))) {
                String audioUrl = null;
                int duration = 0;
                String audio_strs = json.getString("audios").trim();
                // audios is read as "url,duration"; e.g. "a.mp3, 12" gives URL "a.mp3" and
                // duration 12. No comma, nothing after the comma, a non-numeric duration (logged,
                // so duration stays 0) or a duration of 0 or less all leave audio null.
                if(audio_strs.contains(",")) {
                    String result[] = audio_strs.split(",");
                    if (result.length > 1) {
                        audioUrl = result[0];
                        if (!TextUtils.isEmpty(result[1])) {
                            AppLog.logDebug("Discussion", "Result 1 : " + result[1]);
                            try {
                                duration = Integer.parseInt(result[1].trim());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        AppLog.logDebug("Discussion", "Audio url first: " + audioUrl + " duration " + duration);
                    }

                    if (!TextUtils.isEmpty(audioUrl) && duration > 0) {
                        audio = new AudioManager(audioUrl, duration);
                    }

                    AppLog.logDebug("Discussion", "Audio " + audio);
                }  
            }
			questionInformation = json.getString("comment_content");
			commentTime = json.getString("comment_time");
			// status and comment_num are optional and stay 0 when absent.
			if(json.has("status")){
				status = json.getInt("status");
			}

			if(json.has("comment_num")){
				commentNum = json.getInt("comment_num");
			}
		} catch (Exception e) {
            AppLog.logVerbose("Constructing Discussion Using JSONObject", e.toString());
		}
	}
	
	/**
	 * Resolves the user from usersMap, or else parses it from usersJson under the decimal user id
	 * (for example key "42") and adds it to the caller's map. Without user_id, user stays null.
	 * commentNum is not read here.
	 */
	public Discussion(JSONObject json, JSONObject usersJson, HashMap<Integer, User> usersMap){
		super();
		initLists();
		try {
			if(json.has("user_id")){
				int userId = json.getInt("user_id");
				// Reusing the cached entry makes every comment by one author share a single User
				// object.
				if(null != usersMap && usersMap.containsKey(userId)){
					user = usersMap.get(userId);
				}else{
					user = new User();
					// If usersJson is null or lacks this id, the exception ends the parse here:
					// user is left as an uninitialized User, the map is not updated, and the
					// comment id, images and text stay unset.
					user.initFromChatUserJson(new JSONObject(usersJson.getString(userId+"")));
					if(null!=usersMap){
						usersMap.put(userId, user);
					}
				}
			}

            if (json.has("reply_user_id") && json.has("reply_user_name")) {
                replyUser = new User(json.getInt("reply_user_id"), json.getString("reply_user_name"), "http://www.studyapp.example", 0, 0, true);
            }

			commentId = json.getLong("comment_id");
			addThumbnailUrls(json.getString("image_thumbnail_urls"));
			setImageUrls(json.getString("image_urls"));
            
            if (json.has("audios") && !TextUtils.isEmpty(json.getString("audios"))) {
                String audioUrl = null;
                int duration = 0;
                String audio_strs = json.getString("audios").trim();
                if(audio_strs.contains(",")) {
                    String result[] = audio_strs.split(",");
                    if (result.length > 1) {
                        audioUrl = result[0];
                        if (!TextUtils.isEmpty(result[1])) {
                            AppLog.logDebug("Discussion", "Result 1(II) : " + result[1]);
                            // This parse has no local catch, so a non-numeric duration aborts the
                            // rest of the constructor and leaves comment_content, comment_time and
                            // status unset.
                            duration = Integer.parseInt(result[1].trim());
                        }
                        AppLog.logDebug("Discussion", "Audio url second: " + audioUrl + " duration " + duration);

                    }

                    if (!TextUtils.isEmpty(audioUrl) && duration > 0) {
                        audio = new AudioManager(audioUrl, duration);
                    }
                }  
            }
			questionInformation = json.getString("comment_content");
			commentTime = json.getString("comment_time");
			if(json.has("status")){
				status = json.getInt("status");
			}
		} catch (Exception e) {
            AppLog.logVerbose("Constructing Discussion Using JSONObject", e.toString());
		}
	}
	
	public void setUser(User user) {
		this.user = user;
	}
    public void setReplyUser(User replyUser) {
        this.replyUser = replyUser;
    }

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}
	
	/**
	 * Returns true when the source string is null, after emptying the list, so that callers skip
	 * parsing; a non-null string returns false and leaves the list untouched.
	 */
	private boolean clearListIfNull(List<String> list, String urlsStr){
		if(null==urlsStr){
			if(null!=list){
				list.clear();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Appends to the thumbnails already held rather than replacing them, so two calls add up; e.g.
	 * "a#b" adds two entries, an empty string adds one empty entry, and null clears the list.
	 */
	public void addThumbnailUrls(String thumbnailUrlsStr) {
		boolean cleared = clearListIfNull(thumbnailUrls,thumbnailUrlsStr);
		if(!cleared){
			if(thumbnailUrlsStr.contains("#")){
				String[] imageUrlArray = thumbnailUrlsStr.split("#");
				for(String url:imageUrlArray){
					thumbnailUrls.add(url);
				}
			}else{
				thumbnailUrls.add(thumbnailUrlsStr);
			}
		}
	}
	/**
	 * Replaces the list contents instead of appending to them; e.g. "a##b" gives "a", "" and "b",
	 * because String.split keeps inner empty pieces and drops only trailing ones.
	 */
	public void setImageUrls(String imageUrlsStr) {
		boolean cleared = clearListIfNull(imageUrls,imageUrlsStr);
		if(!cleared){
			if(null==imageUrls){
				imageUrls = new ArrayList<String>();
			}else{
				imageUrls.clear();
			}
			if(imageUrlsStr.contains("#")){
				String[] imageUrlArray = imageUrlsStr.split("#");
				for(String url:imageUrlArray){
					imageUrls.add(url);
				}
			}else{
				imageUrls.add(imageUrlsStr);
			}
		}
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setQuestionInformation(String questionInformation) {
		this.questionInformation = questionInformation;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}


	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getCommentId() {
		return commentId;
	}

	public User getUser() {
		return user;
	}

    public User getReplyUser() {
       return replyUser;
    }

	public String getCommentTime() {
		return commentTime;
	}
	
	/**
	 * An index at or past the size returns null, but a negative index still reaches List.get and
	 * throws.
	 */
	public String getThumbnailUrl(int index) {
		if (null != thumbnailUrls && thumbnailUrls.size() > index) {
			return thumbnailUrls.get(index);
		} else {
			return null;
		}
	}
	
	public String getImageUrl(int index){
		if (null != imageUrls && imageUrls.size() > index) {
			return imageUrls.get(index);
		} else {
			return null;
		}
	}
	
	public String getFirstThumbnailUrl(){
		return getThumbnailUrl(0);
	}
	
	public String getFirstImageUrl(){
		return getImageUrl(0);
	}
	
	public String getGrade() {
		return grade;
	}

	public String getSubject() {
		return subject;
	}

	public String getQuestionInformation() {
		return questionInformation;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public int getStatus() {
		return status;
	}

	public int getCommentNum() {
		return commentNum;
	}

    public void setAudio(AudioManager audio) {
        this.audio = audio;
    }

    public AudioManager getAudio() {
        return this.audio;
    }
}
