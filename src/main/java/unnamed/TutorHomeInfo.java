/*
 * Parses the tutoring home screen and teacher list JSON responses and holds the results.
 * parseHomeData fills counts, banners, sections, the red packet reminder and the full teacher list
 * in place, while the teacher parsers return new objects but also store the response's status and
 * msg into this instance. parseTeacher, parseBanner and parseSection turn single JSON objects into
 * model objects and are shared by the list parsers. A JSONException aborts the rest of the current
 * parse, keeping whatever was filled before it.
 */
package unnamed;

import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.pojo.AnimationData;
import com.obtezo.zuoyeshenqi.afanti.pojo.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorHomeInfo {

    /**
     * Written by each teacher parse method from the response's status field; it starts at 0 and is
     * only overwritten when status is present, so a response without it is treated as success or
     * inherits the previous call's value.
     */
    private int status;
    /**
     * Message paired with status, copied only from a response that has a status field.
     */
    private String msg;

    private int tutorNum;
    private int attentionNum;
    private int onlineTutorNum;
    /**
     * onlineTutorNum and onlineAttentionNum have getters but no setters; only parseHomeData writes
     * them.
     */
    private int onlineAttentionNum;
    /**
     * Set by parseHomeData from the top-level call_teacher_online key; left unchanged when the key
     * is missing.
     */
    private int callTeacherOnline;

    /**
     * Not filled by any parse method here; only setTeacherList assigns it.
     */
    private List<Teacher> teacherList;
    private List<Teacher> onlineTeacherList;
    /**
     * Filled by parseHomeData from teacher_list.all_teachers; replaced with a new list each time
     * that array is present.
     */
    private List<Teacher> allTeacherList;

    private List<Banner> bannerList;

    private List<Section> sectionList;

    private int lessonCount;
    private int courseCount;

    private String headline;
    private String subtitle;
    private String remark;
    private Teacher currentTeacher;

    private int unreadCount;


    /**
     * Built by parseHomeData from red_packet_remind_newbie; keeps its old value when that key is
     * absent or not an object.
     */
    private ProductInfo redPacketRemind;


    public int getCallTeacherOnline() {
        return callTeacherOnline;
    }

    public void setCallTeacherOnline(int callTeacherOnline) {
        this.callTeacherOnline = callTeacherOnline;
    }

    public List<Teacher> getTeacherList() {
        return teacherList;
    }

    public List<Teacher> getOnlineTeacherList() {
        return onlineTeacherList;
    }

    public List<Teacher> getAllTeacherList() {
        return allTeacherList;
    }

    public List<Banner> getBannerList() {
        return bannerList;
    }

    public void setBannerList(List<Banner> bannerList) {
        this.bannerList = bannerList;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public int getTutorNum() {
        return tutorNum;
    }

    public void setTutorNum(int tutorNum) {
        this.tutorNum = tutorNum;
    }

    public int getAttentionNum() {
        return attentionNum;
    }

    public void setAttentionNum(int attentionNum) {
        this.attentionNum = attentionNum;
    }

    public void setTeacherList(List<Teacher> teacherList) {
        this.teacherList = teacherList;
    }

    public int getOnlineTutorNum() {
        return onlineTutorNum;
    }

    public int getOnlineAttentionNum() {
        return onlineAttentionNum;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<Section> getSectionList() {
        return sectionList;
    }

    public void setSectionList(List<Section> sectionList) {
        this.sectionList = sectionList;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getLessonCount() {
        return lessonCount;
    }

    public void setLessonCount(int lessonCount) {
        this.lessonCount = lessonCount;
    }

    public int getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    public Teacher getCurrentTeacher() {
        return currentTeacher;
    }

    public void setCurrentTeacher(Teacher currentTeacher) {
        this.currentTeacher = currentTeacher;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ProductInfo getRedPacketRemind() {
        return redPacketRemind;
    }

    public void setRedPacketRemind(ProductInfo redPacketRemind) {
        this.redPacketRemind = redPacketRemind;
    }

    /**
     * Expects a JSON array whose element 0 carries status and msg and whose element 1 is the
     * teacher object; returns null on a parse error, when status is non-zero, or when the array
     * has fewer than two elements.
     */
    public Teacher parseTeacherResponse(String result) {
        JSONObject jsonObj = null;
        Teacher teacher = null;
        try {
            // Text that is not a JSON array throws here and the method returns null.
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray != null && jsonArray.length() > 0) {
                jsonObj = jsonArray.optJSONObject(0);
                // A first element without status leaves status and msg from any previous parse,
                // and that status then decides whether element 1 is read.
                if (jsonObj != null && jsonObj.has("status")) {
                    status = jsonObj.optInt("status");
                    msg = jsonObj.optString("msg");
                }
                if (status == 0 && jsonArray.length() > 1) {
                    JSONObject teacherJson = jsonArray.optJSONObject(1);
                    if (teacherJson != null) {
                        teacher = parseTeacher(teacherJson);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return teacher;
    }

    /**
     * Expects an object with meta.status and data.teacher_list. Returns a list that is never null:
     * empty when status is non-zero, when data or teacher_list is missing, or when the text is not
     * valid JSON.
     */
    public List<Teacher> parseTeacherList(String result) {
        JSONObject jsonObj = null;
        List<Teacher> teachers = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            // Input that is not a JSON object throws and is caught, yielding the empty list.
            jsonObj = new JSONObject(result);
            if (jsonObj != null && jsonObj.has("meta")) {
                JSONObject meta = jsonObj.optJSONObject("meta");
                if (meta != null && meta.has("status")) {
                    status = meta.optInt("status");
                    msg = meta.optString("msg");
                }

                if (status == 0) {
                    JSONObject data = jsonObj.optJSONObject("data");
                    if (data != null) {
                        jsonArray = data.optJSONArray("teacher_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // getJSONObject throws for a non-object element, which ends the
                                // loop; the teachers parsed before it are still returned.
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject != null) {
                                    Teacher teacher = parseTeacher(jsonObject);
                                    // parseTeacher never returns null, so every object element
                                    // adds one Teacher, even an empty one.
                                    teachers.add(teacher);
                                }
                            }
                        }

                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return teachers;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the TutorHomeInfo that created
     * it.
     */
    public class TeacherListResult {
        public List<Teacher> teachers;
        public int onlineCount;
    }

    /**
     * Same parse as parseTeacherList, plus data.call_teacher_online into onlineCount, which stays
     * 0 when that key is absent.
     */
    public TeacherListResult parseTeacherListResult(String result) {
        JSONObject jsonObj = null;
        TeacherListResult ret = new TeacherListResult();
        ret.teachers = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonObj = new JSONObject(result);
            if (jsonObj != null && jsonObj.has("meta")) {
                JSONObject meta = jsonObj.optJSONObject("meta");
                if (meta != null && meta.has("status")) {
                    status = meta.optInt("status");
                    msg = meta.optString("msg");
                }

                if (status == 0) {
                    JSONObject data = jsonObj.optJSONObject("data");
                    if (data != null) {
                        jsonArray = data.optJSONArray("teacher_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject != null) {
                                    Teacher teacher = parseTeacher(jsonObject);
                                    ret.teachers.add(teacher);
                                }
                            }
                        }

                        // Read after the teacher loop, so a JSONException thrown there leaves
                        // onlineCount at 0 even if the key exists.
                        if (data.has("call_teacher_online")) {
                            ret.onlineCount = data.optInt("call_teacher_online");
                        }
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Always returns a Teacher, empty for null input; each field is only set when its key is
     * present, so absent keys keep the Teacher's defaults.
     */
    public Teacher parseTeacher(JSONObject jsonObject) {
        Teacher teacher = new Teacher();
        if (jsonObject != null) {
            if (jsonObject.has("user_id"))
                teacher.setUserId(jsonObject.optInt("user_id"));
            if (jsonObject.has("user_name"))
                teacher.setUserName(jsonObject.optString("user_name"));
            if (jsonObject.has("user_photo_url"))
                teacher.setPhotoUrl(jsonObject.optString("user_photo_url"));
            if (jsonObject.has("brief")) {
                // brief is space separated; only words 0, 1, 3 and 5 are used
                String[] brief = jsonObject.optString("brief").split(" ");
                // Example: brief "a b c d e f" gives grade a, subject b, fourth word d and sixth
                // word f; a shorter brief sets only the positions it reaches.
                if (brief != null) {
                    for (int i = 0; i < brief.length; i++) {
                        if (i == 0) teacher.setGrade(brief[i]);
                        if (i == 1) teacher.setSubject(brief[i]);
                        if (i == 3) teacher.setFourthBriefWord(brief[i]);
                        if (i == 5) teacher.setSixthBriefWord(brief[i]);
                    }
                }
            }
            if (jsonObject.has("comment_tag"))
                teacher.setCommentTag(jsonObject.optString("comment_tag"));
            if (jsonObject.has("level"))
                teacher.setLevel(jsonObject.optString("level"));
            if (jsonObject.has("level_type"))
                teacher.setLevelType(jsonObject.optInt("level_type"));
            if (jsonObject.has("tutor_num"))
                teacher.setTutorNum(jsonObject.optInt("tutor_num"));
            if (jsonObject.has("star")) {
                // A present but non-numeric star becomes NaN, the optDouble fallback.
                teacher.setRating(jsonObject.optDouble("star"));
            }
            if (jsonObject.has("price") ) {
                // Prices are kept as the raw strings from the response, not parsed as numbers.
                teacher.setPrice(jsonObject.optString("price"));

            }
            if (jsonObject.has("wb_status")){
                teacher.setWbStatus(jsonObject.optInt("wb_status"));
            }
            if (jsonObject.has("price_unit")) {
                teacher.setPriceUnit(jsonObject.optString("price_unit"));
            }

            if (jsonObject.has("original_price")) {
                teacher.setOriginalPrice(jsonObject.optString("original_price"));
            }

            if (jsonObject.has("original_price_unit")) {
                teacher.setOriginalPriceUnit(jsonObject.optString("original_price_unit"));
            }

            if(jsonObject.has("relation_type")){
                teacher.setRelationType(jsonObject.optInt("relation_type"));
            }

            // Runs after brief, so when subject_grade has exactly two space-separated words it
            // overrides the grade and subject taken from brief; any other word count leaves them
            // as they were.
            String subjectGrade = "subject_grade";
            if(jsonObject.has(subjectGrade)){
                String[] brief = jsonObject.optString(subjectGrade).split(" ");
                if (brief != null && brief.length == 2) {
                    teacher.setGrade(brief[0]);
                    teacher.setSubject(brief[1]);
                }
            }

            // 是否提醒老师
            if(jsonObject.has("inform_teacher"))
                teacher.setInformTeacher(jsonObject.optInt("inform_teacher"));

        }
        return teacher;
    }

    /**
     * Null or empty input does nothing. Each section below is parsed only when its key is present,
     * so fields from an earlier call survive when a later response omits them.
     */
    public void parseHomeData(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj != null) {
                    if (jsonObj.has("teacher_num")) {
                        JSONObject teacherNum = jsonObj.optJSONObject("teacher_num");
                        // A teacher_num value that is not an object returns from the whole method,
                        // so red packet, banners, sections, call_teacher_online and teachers are
                        // not parsed either.
                        if(teacherNum == null)
                            return;
                        if (teacherNum.has("online_tutor_num"))
                            onlineTutorNum = teacherNum.optInt("online_tutor_num");
                        if (teacherNum.has("online_attention_num"))
                            onlineAttentionNum = teacherNum.optInt("online_attention_num");
                        if (teacherNum.has("tutor_num"))
                            tutorNum = teacherNum.optInt("tutor_num");
                        if (teacherNum.has("attention_num"))
                            attentionNum = teacherNum.optInt("attention_num");
                    }

                    if(jsonObj.has("red_packet_remind_newbie")){
                        JSONObject redPacketArray = jsonObj.optJSONObject("red_packet_remind_newbie");
                        // The reminder keys are stored in ProductInfo fields with other names:
                        // remind to title, target_type to count, url to author, id to publisher,
                        // title to summary, content to imageUrl, arrow to score, sub_remind to
                        // remark and button to tag.
                        ProductInfo redPacketRemind = new ProductInfo();
                        // A non-object value leaves the new ProductInfo unused, so redPacketRemind
                        // keeps its previous value.
                        if(redPacketArray != null){
                            if(redPacketArray.has("remind")){
                                redPacketRemind.setTitle(redPacketArray.optString("remind"));//字符串
                            }
                            if(redPacketArray.has("target_type")){
                                redPacketRemind.setCount(redPacketArray.optInt("target_type"));
                            }
                            if(redPacketArray.has("url")){
                                redPacketRemind.setAuthor(redPacketArray.optString("url"));
                            }
                            if(redPacketArray.has("id")){
                                redPacketRemind.setPublisher(redPacketArray.optString("id"));
                            }

                            if(redPacketArray.has("title")){
                                redPacketRemind.setSummary(redPacketArray.optString("title"));
                            }

                            if(redPacketArray.has("content")){
                                redPacketRemind.setImageUrl(redPacketArray.optString("content"));
                            }

                            if(redPacketArray.has("arrow")){
                                redPacketRemind.setScore(redPacketArray.optInt("arrow"));
                            }

                            if(redPacketArray.has("sub_remind")){
                                redPacketRemind.setRemark(redPacketArray.optString("sub_remind"));
                            }

                            if(redPacketArray.has("button")){
                                redPacketRemind.setTag(redPacketArray.optString("button"));
                            }
                            // Only reached when the reminder object exists, replacing any earlier
                            // reminder.
                            setRedPacketRemind(redPacketRemind);
                        }
                    }

                    if(jsonObj.has("banner_list")){
                        JSONArray bannerJSONArray = jsonObj.optJSONArray("banner_list");
                        if(bannerJSONArray != null){
                            JSONObject jsonObject = null;
                            // A new list replaces the old one before the loop; a non-object
                            // element throws and leaves the list holding only the banners parsed
                            // so far.
                            bannerList = new ArrayList<>();
                         for(int i =0; i < bannerJSONArray.length(); i++){
                             jsonObject = bannerJSONArray.getJSONObject(i);
                             if(jsonObject != null) {
                                 Banner banner = parseBanner(jsonObject);
                                 bannerList.add(banner);
                             }
                         }
                        }
                    }

                    if (jsonObj.has("section_list")){
                        JSONArray jsonArray = jsonObj.optJSONArray("section_list");
                        if (jsonArray != null) {
                            JSONObject object = null;
                            sectionList = new ArrayList<>();
                            for(int i = 0,size = jsonArray.length(); i < size; i++){
                                object = jsonArray.getJSONObject(i);
                                if(object != null){
                                    Section section = parseSection(object);
                                    // parseSection returns null only for null input, so this check
                                    // never drops an element that getJSONObject returned.
                                    if(section != null){
                                        sectionList.add(section);
                                    }
                                }
                            }
                        }
                    }

                    // Read from the top level here, whereas parseTeacherListResult reads the same
                    // key under data.
                    if(jsonObj.has("call_teacher_online")) {
                        callTeacherOnline = jsonObj.optInt("call_teacher_online");
                    }

                    // teacher_list here is an object wrapping all_teachers, unlike the array of
                    // the same name read by parseTeacherList.
                    if (jsonObj.has("teacher_list")) {
                        JSONObject teacherList = jsonObj.optJSONObject("teacher_list");
                        // Without all_teachers, or when it is not an array, allTeacherList keeps
                        // its previous value.
                        if(teacherList != null && teacherList.has("all_teachers")) {

                            JSONArray teachersArray = teacherList.optJSONArray("all_teachers");
                            JSONObject jsonObject = null;
                            if(teachersArray!=null) {
                                // Fresh list per call; a non-object element throws, stopping this
                                // loop with the teachers parsed so far kept.
                                allTeacherList = new ArrayList<>();
                                for (int i = 0; i < teachersArray.length(); i++) {
                                    jsonObject = teachersArray.getJSONObject(i);
                                    if (jsonObject != null) {
                                        Teacher teacher = parseTeacher(jsonObject);
                                        allTeacherList.add(teacher);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                // Whatever was assigned before the exception stays on this instance; later
                // sections of the response are skipped.
                e.printStackTrace();
            }
        }

    }

    /**
     * Always returns a Banner; keys missing from the object leave that field at its default.
     */
    public Banner parseBanner(JSONObject jsonObj){
        Banner banner = new Banner();
        if (jsonObj != null) {
            if (jsonObj.has("post_id"))
                banner.post_id = jsonObj.optInt("post_id");
            if(jsonObj.has("target_url"))
                banner.target_url = jsonObj.optString("target_url");
            if(jsonObj.has("image_url"))
                banner.image_url = jsonObj.optString("image_url");
            // target_activity_id and share are both read before the check below, so their order in
            // the JSON does not matter.
            if(jsonObj.has("target_activity_id"))
                banner.target_activity_id = jsonObj.optInt("target_activity_id");
            if(jsonObj.has("share"))
                banner.share=jsonObj.optInt("share");
            // The four share_* fields are only read when target_activity_id is 27 and share is 1;
            // share_origin_image below is read regardless.
            if(banner.target_activity_id == 27 && banner.share == 1){
                if(jsonObj.has("share_title"))
                    banner.share_title=jsonObj.optString("share_title");
                if(jsonObj.has("share_image"))
                    banner.share_image=jsonObj.optString("share_image");
                if(jsonObj.has("share_content"))
                    banner.share_content=jsonObj.optString("share_content");
                if(jsonObj.has("share_target_url"))
                    banner.share_target_url=jsonObj.optString("share_target_url");
            }
            // need_login is kept as the raw int here, unlike parseSection, which turns it into a
            // boolean defaulting to true.
            if(jsonObj.has("need_login"))
                banner.need_login = jsonObj.optInt("need_login");

            if(jsonObj.has("share_origin_image")){
                banner.share_origin_image = jsonObj.optString("share_origin_image");
            }
        }
        return  banner;
    }

    /**
     * Returns null only for null input; otherwise a Section with each present key copied.
     */
    public Section parseSection(JSONObject jsonObject){
        Section section = null;
        if (jsonObject != null){
            section = new Section();
            if (jsonObject.has("id")) {
                section.id = jsonObject.optInt("id");
            }

            if (jsonObject.has("image_url")) {
                section.image_url = jsonObject.optString("image_url");
            }

            // An animation value that is not a JSON object throws and is caught below, so it
            // cannot fail the whole section.
            if (jsonObject.has("animation")) {
                try {
                    JSONObject json = jsonObject.getJSONObject("animation");
                    section.animation = AnimationData.parserAnimationData(json);
                } catch (JSONException e) {
                    // The section keeps the fields read above and parsing continues with the keys
                    // after animation.
                    section.animation = null;
                }
            }


            // need_login defaults to 1 when absent, so a section requires login unless the value
            // is exactly 0.
            if (jsonObject.optInt("need_login", 1) == 0) {
                section.need_login = false;
            } else {
                section.need_login = true;
            }
            if (jsonObject.has("title")) {
                section.title = jsonObject.optString("title");
            }

            if (jsonObject.has("title_display")) {
                // title_display, content_type and share are int flags; missing keys leave the
                // Section defaults.
                section.title_display = jsonObject.optInt("title_display");
            }

            if (jsonObject.has("content_type")) {
                section.content_type = jsonObject.optInt("content_type");
            }

            if (jsonObject.has("share")) {
                section.share = jsonObject.optInt("share");
            }

            if (jsonObject.has("web_url")) {
                section.web_url = jsonObject.optString("web_url");
            }

            if (jsonObject.has("post_id")) {
                section.post_id = jsonObject.optInt("post_id");
            }

            if (jsonObject.has("share_title")) {
                section.share_title = jsonObject.optString("share_title");
            }

            if (jsonObject.has("share_content")) {
                section.share_content = jsonObject.optString("share_content");
            }

            if (jsonObject.has("share_url")) {
                section.share_url = jsonObject.optString("share_url");
            }

            if (jsonObject.has("share_image")) {
                section.share_image = jsonObject.optString("share_image");
            }

        }
        return section;
    }

}
