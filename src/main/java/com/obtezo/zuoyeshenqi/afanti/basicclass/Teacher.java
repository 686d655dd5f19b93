/*
 * A User subtype carrying a tutor's profile and listing data: name, rating, price, level,
 * location, status and media URLs. It is filled through one of three constructors or through
 * setters. Setters named after listing keys, such as setPrice or setLevel, store their own field
 * and also copy the value into the field that the screens read, such as priceText or levelName.
 * Some state is shared outright: the location field backs getLocation, getAddress and the price
 * unit. Equality rests on the user id alone.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.util.List;
import java.util.Map;

public class Teacher extends User {

	// 初级
	public static final int TITLE_JUNIOR = 1;
	// 中级
	public static final int TITLE_MIDDLE = 2;
	// 高级
	public static final int TITLE_SENIOR = 3;

	private String imageUrl;
	private String teacherName;
	private double rating;
	private int tutorCount;
	private String tagline;
	private String priceText;
	private String location;
	private int currentWbStatus;
	private String grade;
	private String subject;
	private int subjectId;

	private String certificate;
	private int commentCount;
	private List<Map<String, Object>> infoItems;

	private int teacherType;
	private String nickname;
	private int profileWbStatus;
	private String videoUrl;
	private String photoUrl;

	private String description;
	private String commentTagText;
	private String priceTag;
	private String experience;
	private String levelName;
	private int levelRank;
	private int teacherCategory;
	private int liveCourseCount;
    private int followerCount;
    private boolean countingDown;
	/**
	 * Plain values: nothing here decrements countdownSeconds or clears countingDown, so callers
	 * must keep the two in step.
	 */
	private int onlineRemind;
	private int countdownSeconds;

	public Teacher() {

	}

	/**
	 * The float rating widens to double; grade, subject and subjectId are not taken and stay null
	 * or 0.
	 */
	public Teacher(String imageUrl, String teacherName, float rating, int tutorCount, String tagline, String priceText,
				   String location, int currentWbStatus, String video_url, String photo_url) {
		this.imageUrl = imageUrl;
		this.teacherName = teacherName;
		this.rating = rating;
		this.tutorCount = tutorCount;
		this.tagline = tagline;
		this.priceText = priceText;
		this.location = location;
		this.currentWbStatus = currentWbStatus;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	/**
	 * The argument order differs from the first constructor: here tagline comes after
	 * currentWbStatus rather than after tutorCount.
	 */
	public Teacher(String imageUrl, String teacherName, float rating, int tutorCount, String grade, String subject,
			int subjectId, String priceText, String location, int currentWbStatus, String tagline, String video_url,
			String photo_url) {
		this.imageUrl = imageUrl;
		this.teacherName = teacherName;
		this.rating = rating;
		this.tutorCount = tutorCount;
		this.grade = grade;
		this.subject = subject;
		this.subjectId = subjectId;
		this.tagline = tagline;
		this.priceText = priceText;
		this.location = location;
		this.currentWbStatus = currentWbStatus;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	/**
	 * The only constructor that takes certificate, commentCount and infoItems; it takes no
	 * tagline, which stays null.
	 */
	public Teacher(String imageUrl, String teacherName, float rating, int tutorCount, String grade, String subject,
			int subjectId, String priceText, String location, int currentWbStatus, String certificate, int commentCount,
			List<Map<String, Object>> infoItems, String video_url, String photo_url) {
		this.imageUrl = imageUrl;
		this.teacherName = teacherName;
		this.rating = rating;
		this.tutorCount = tutorCount;
		this.grade = grade;
		this.subject = subject;
		this.subjectId = subjectId;
		this.priceText = priceText;
		this.location = location;
		this.currentWbStatus = currentWbStatus;
		this.certificate = certificate;
		this.commentCount = commentCount;
		// The list is kept by reference, not copied, so later changes by the caller show through
		// getInfoItems.
		this.infoItems = infoItems;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getTutorCount() {
		return tutorCount;
	}

	public void setTutorCount(int tutorCount) {
		this.tutorCount = tutorCount;
	}

	@Override
	public String getGrade() {
		return grade;
	}

	@Override
	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getCurrentWbStatus() {
		return currentWbStatus;
	}

	public void setCurrentWbStatus(int currentWbStatus) {
		this.currentWbStatus = currentWbStatus;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<Map<String, Object>> getInfoItems() {
		return infoItems;
	}

	public void setInfoItems(List<Map<String, Object>> infoItems) {
		this.infoItems = infoItems;
	}

	public int getTeacherType() {
		return teacherType;
	}

	public void setTeacherType(int teacherType) {
		this.teacherType = teacherType;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * This is the same field as getLocation and the one setPriceUnit writes, so whichever of
	 * setLocation, setAddress or setPriceUnit runs last decides all three reads.
	 */
	public String getAddress() {
		return location;
	}

	public void setAddress(String address) {
		this.location = address;
	}

	public void setProfileWbStatus(int profileWbStatus) {
		this.profileWbStatus = profileWbStatus;
	}

	public int getProfileWbStatus() {
		return profileWbStatus;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCommentTagText() {
		return commentTagText;
	}

	public void setCommentTagText(String commentTagText) {
		this.commentTagText = commentTagText;
	}

	public String getPriceTag() {
		return priceTag;
	}

	public void setPriceTag(String priceTag) {
		this.priceTag = priceTag;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getLevelName() {
		return levelName;
    }

    public void setLevelName(String levelName) {
		this.levelName = levelName;
    }

	public int getLevelRank() {
		return levelRank;
	}

	public void setLevelRank(int levelRank) {
		this.levelRank = levelRank;
	}

	public int getTeacherCategory() {
		return teacherCategory;
	}

	public void setTeacherCategory(int teacherCategory) {
		this.teacherCategory = teacherCategory;
	}

	public int getLiveCourseCount() {
		return liveCourseCount;
	}

	public void setLiveCourseCount(int liveCourseCount) {
		this.liveCourseCount = liveCourseCount;
	}

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

	public int getOnlineRemind() {
		return onlineRemind;
	}

	public void setOnlineRemind(int onlineRemind) {
		this.onlineRemind = onlineRemind;
	}

	public boolean isCountingDown() {
		return countingDown;
	}

	public void setCountingDown(boolean countingDown) {
		this.countingDown = countingDown;
	}

	public int getCountdownSeconds() {
		return countdownSeconds;
	}

	public void setCountdownSeconds(int countdownSeconds) {
		this.countdownSeconds = countdownSeconds;
	}

	/**
	 * Two teachers are equal when their user ids match; every other field is ignored. A null or
	 * non-Teacher argument returns false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Teacher)) {
			return false;
		}
		return ((Teacher) o).getUserId() == this.getUserId();
	}

	// Listing fields of the tutor home list (price, level, online status, brief words). The list
	// screens read them through the fields above: user name as getTeacherName, wb_status as
	// getCurrentWbStatus, level as getLevelName, level_type as getLevelRank, price and price_unit
	// as getPriceText + getAddress, comment_tag as getCommentTagText, the fourth brief word as
	// getDescription; so each setter stores both.
	@Override
	public void setUserName(String name) {
		super.setUserName(name);
		this.teacherName = name;
	}

	/**
	 * Raw listing values. A setter below that has a twin keeps both in step, but a later call to
	 * the twin's own setter, such as setLevelName, changes only the twin.
	 */
	private String commentTag;
	private String fourthBriefWord;
	private String sixthBriefWord;
	private int informTeacher;
	private String level;
	private int levelType;
	private String originalPrice;
	private String originalPriceUnit;
	private String price;
	private String priceUnit;
	private int tutorNum;
	private int wbStatus;

	public void setCommentTag(String commentTag) {
		this.commentTag = commentTag;
		this.commentTagText = commentTag;
	}

	public void setFourthBriefWord(String fourthBriefWord) {
		this.fourthBriefWord = fourthBriefWord;
		this.description = fourthBriefWord;
	}

	/**
	 * Kept only in its own field; no getter in this class reads it.
	 */
	public void setSixthBriefWord(String sixthBriefWord) {
		this.sixthBriefWord = sixthBriefWord;
	}

	public void setInformTeacher(int informTeacher) {
		this.informTeacher = informTeacher;
	}

	public void setLevel(String level) {
		this.level = level;
		this.levelName = level;
	}

	public void setLevelType(int levelType) {
		this.levelType = levelType;
		this.levelRank = levelType;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public void setOriginalPriceUnit(String originalPriceUnit) {
		this.originalPriceUnit = originalPriceUnit;
	}

	public void setPrice(String price) {
		this.price = price;
		this.priceText = price;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
		// Overwrites location, so an address set earlier is replaced by the unit.
		this.location = priceUnit;
	}

	/**
	 * Stores tutorNum only; getTutorCount keeps its previous value.
	 */
	public void setTutorNum(int tutorNum) {
		this.tutorNum = tutorNum;
	}

	public void setWbStatus(int wbStatus) {
		this.wbStatus = wbStatus;
		this.currentWbStatus = wbStatus;
	}

	/**
	 * Returns the raw listing value, which differs from getLevelName once setLevelName has been
	 * called after setLevel.
	 */
	public String getLevel() {
		return level;
	}
}
