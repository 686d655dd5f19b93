package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.util.List;
import java.util.Map;

/**
 * A User with teacher profile fields. Identity for equals comes only from the inherited user id.
 */
public class Teacher extends User {

	// 初级
	public static final int TITLE_JUNIOR = 1;
	// 中级
	public static final int TITLE_MIDDLE = 2;
	// 高级
	public static final int TITLE_SENIOR = 3;

	private String name;
	private String school;
	private double rating;
	private int teachingYears;
	private String tagline;
	private String region;
	private String location;
	private int teachingAge;
	private String grade;
	private String subject;
	private int subjectId;

	private String certificate;
	private int studentCount;
	private List<Map<String, Object>> courseList;

	private int stage;
	private String nickname;
	private int teachingLevel;
	private String videoUrl;
	private String photoUrl;

	private String avatarUrl;
	private String certificateUrl;
	private String bio;
	private String experience;
	private String specialty;
	private int answerCount;
	private int ratingCount;
	private int responseCount;
    private int followerCount;
    private boolean verified;
	private int lessonCount;
	private int sortOrder;

	public Teacher() {

	}

	/**
	 * The float rating is widened and stored as a double.
	 */
	public Teacher(String name, String school, float rating, int teachingYears, String tagline, String region,
				   String location, int teachingAge, String video_url, String photo_url) {
		this.name = name;
		this.school = school;
		this.rating = rating;
		this.teachingYears = teachingYears;
		this.tagline = tagline;
		this.region = region;
		this.location = location;
		this.teachingAge = teachingAge;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	public Teacher(String name, String school, float rating, int teachingYears, String grade, String subject,
			int subjectId, String region, String location, int teachingAge, String tagline, String video_url,
			String photo_url) {
		this.name = name;
		this.school = school;
		this.rating = rating;
		this.teachingYears = teachingYears;
		this.grade = grade;
		this.subject = subject;
		this.subjectId = subjectId;
		this.tagline = tagline;
		this.region = region;
		this.location = location;
		this.teachingAge = teachingAge;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	public Teacher(String name, String school, float rating, int teachingYears, String grade, String subject,
			int subjectId, String region, String location, int teachingAge, String certificate, int studentCount,
			List<Map<String, Object>> courseList, String video_url, String photo_url) {
		this.name = name;
		this.school = school;
		this.rating = rating;
		this.teachingYears = teachingYears;
		this.grade = grade;
		this.subject = subject;
		this.subjectId = subjectId;
		this.region = region;
		this.location = location;
		this.teachingAge = teachingAge;
		this.certificate = certificate;
		this.studentCount = studentCount;
		// The list is kept by reference, not copied, so later changes by the caller show through
		// getCourseList.
		this.courseList = courseList;
		this.videoUrl = video_url;
		this.photoUrl = photo_url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getTeachingYears() {
		return teachingYears;
	}

	public void setTeachingYears(int teachingYears) {
		this.teachingYears = teachingYears;
	}

	/**
	 * Overrides User's accessors, so code holding a User reference reads and writes this field.
	 */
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

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getTeachingAge() {
		return teachingAge;
	}

	public void setTeachingAge(int teachingAge) {
		this.teachingAge = teachingAge;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public int getStudentCount() {
		return studentCount;
	}

	public void setStudentCount(int studentCount) {
		this.studentCount = studentCount;
	}

	public List<Map<String, Object>> getCourseList() {
		return courseList;
	}

	public void setCourseList(List<Map<String, Object>> courseList) {
		this.courseList = courseList;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(int stage) {
		this.stage = stage;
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
	 * Alias for location; setAddress overwrites the same field that setLocation does.
	 */
	public String getAddress() {
		return location;
	}

	public void setAddress(String address) {
		this.location = address;
	}

	public void setTeachingLevel(int teachingLevel) {
		this.teachingLevel = teachingLevel;
	}

	public int getTeachingLevel() {
		return teachingLevel;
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

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getCertificateUrl() {
		return certificateUrl;
	}

	public void setCertificateUrl(String certificateUrl) {
		this.certificateUrl = certificateUrl;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getSpecialty() {
		return specialty;
    }

    public void setSpecialty(String specialty) {
		this.specialty = specialty;
    }

	public int getAnswerCount() {
		return answerCount;
	}

	public void setAnswerCount(int answerCount) {
		this.answerCount = answerCount;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public int getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

	public int getLessonCount() {
		return lessonCount;
	}

	public void setLessonCount(int lessonCount) {
		this.lessonCount = lessonCount;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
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
	// screens read them under the older names: user name as getSchool, wb_status as
	// getTeachingAge, level as getSpecialty, level_type as getAnswerCount, price and price_unit
	// as getRegion + getAddress, comment_tag as getCertificateUrl, the fourth brief word as
	// getAvatarUrl; so each setter stores both.
	@Override
	public void setUserName(String name) {
		super.setUserName(name);
		this.school = name;
	}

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
		this.certificateUrl = commentTag;
	}

	public void setFourthBriefWord(String fourthBriefWord) {
		this.fourthBriefWord = fourthBriefWord;
		this.avatarUrl = fourthBriefWord;
	}

	public void setSixthBriefWord(String sixthBriefWord) {
		this.sixthBriefWord = sixthBriefWord;
	}

	public void setInformTeacher(int informTeacher) {
		this.informTeacher = informTeacher;
	}

	public void setLevel(String level) {
		this.level = level;
		this.specialty = level;
	}

	public void setLevelType(int levelType) {
		this.levelType = levelType;
		this.answerCount = levelType;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public void setOriginalPriceUnit(String originalPriceUnit) {
		this.originalPriceUnit = originalPriceUnit;
	}

	public void setPrice(String price) {
		this.price = price;
		this.region = price;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
		this.location = priceUnit;
	}

	public void setTutorNum(int tutorNum) {
		this.tutorNum = tutorNum;
	}

	public void setWbStatus(int wbStatus) {
		this.wbStatus = wbStatus;
		this.teachingAge = wbStatus;
	}

	public String getLevel() {
		return level;
	}
}
