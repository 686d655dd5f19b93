/*
 * Parses a tutoring history response into TutorRecord objects and holds the response's status, msg
 * and record list. parseTutorRecords reads a JSON array whose first element carries status and msg
 * and whose later elements are arrays of record objects, each turned into a TutorRecord by
 * parseTutorRecord, which also converts the time and duration into display strings.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorRecordList {
    int status;
    String msg;
    /**
     * Package-private fields; tutorRecords stays null until a non-empty record array is parsed.
     */
    List<TutorRecord> tutorRecords;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<TutorRecord> getTutorRecords() {
        return tutorRecords;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTutorRecords(List<TutorRecord> tutorRecords) {
        this.tutorRecords = tutorRecords;
    }

    /**
     * Returns null for null input, otherwise a TutorRecord with each present key copied and
     * start_time and duration turned into text.
     */
    public TutorRecord parseTutorRecord(JSONObject jsonObject){
        TutorRecord tutorRecord = null;
        if (null != jsonObject){
            tutorRecord = new TutorRecord();

            if (jsonObject.has("tutor_record_id")){
                tutorRecord.setTutorRecordId(jsonObject.optInt("tutor_record_id"));
            }
            if(jsonObject.has("start_time")) {
                long seconds = jsonObject.optLong("start_time");//单位为秒
                Date date = new Date(seconds * 1000);//先转换成毫秒
                // Formatted in the device's default time zone and locale, with two spaces between
                // date and time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
                String beginTime = sdf.format(date);
                tutorRecord.setStartTime(beginTime);
            }

            if(jsonObject.has("duration")){
                int seconds = jsonObject.optInt("duration");
                StringBuilder durationString = new StringBuilder();
                // Example: 125 seconds gives 2分5秒, and 120 gives 2分 since a zero seconds part is
                // dropped.
                int minutes = seconds / 60;
                int leftSeconds = seconds % 60;
                durationString.append(minutes).append("分");
                if (leftSeconds != 0) {
                    durationString.append(leftSeconds).append("秒");
                }
                tutorRecord.setDuration(durationString.toString());
            }

            if (jsonObject.has("has_student_comment")){
                tutorRecord.setHasStudentComment(jsonObject.optInt("has_student_comment"));
            }

            if (jsonObject.has("image_url")){
                tutorRecord.setImageUrl(jsonObject.optString("image_url"));
            }

            if (jsonObject.has("grade")){
                tutorRecord.setGrade(jsonObject.optString("grade"));
            }

            if (jsonObject.has("subject")){
                tutorRecord.setSubject(jsonObject.optString("subject"));
            }

            if (jsonObject.has("teacher_comment")){
                tutorRecord.setTeacherComment(jsonObject.optString("teacher_comment"));
            }

            if (jsonObject.has("user_id")){
                tutorRecord.setUserId(jsonObject.optInt("user_id"));
            }

            if (jsonObject.has("user_name")){
                tutorRecord.setUserName(jsonObject.optString("user_name"));
            }

            if (jsonObject.has("photo_url")){
                tutorRecord.setPhotoUrl(jsonObject.optString("photo_url"));
            }

            if (jsonObject.has("show_playback")){
                tutorRecord.setShowPlayback(jsonObject.optInt("show_playback"));
            }
        }

        return tutorRecord;
    }

    public void parseTutorRecords(String result){
        if(null != result) {
            try {
                // Non-array text throws and is caught, leaving status, msg and tutorRecords
                // unchanged.
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject;
                if ((null != jsonArray && jsonArray.length() > 0)) {
                    jsonObject = jsonArray.optJSONObject(0);
                    if (null != jsonObject){
                        if (jsonObject.has("status")) {
                            status = jsonObject.optInt("status");
                        }
                        if (jsonObject.has("msg")) {
                            msg = jsonObject.optString("msg");
                        }
                    }

                    // Each later element that is a non-empty array replaces tutorRecords with a
                    // new list, so with several such arrays only the last one is kept; non-array
                    // elements and empty arrays are skipped.
                    for (int i = 1; i < jsonArray.length(); ++i){
                        JSONArray tutorRecordsJsonArray = jsonArray.optJSONArray(i);
                        if ((null != tutorRecordsJsonArray) && (tutorRecordsJsonArray.length() > 0)){
                            // The list is assigned before it is filled, so if getJSONObject throws
                            // on a non-object entry, the records parsed before it remain visible.
                            tutorRecords = new ArrayList<>();
                            for (int j = 0; j < tutorRecordsJsonArray.length(); ++j){
                                // getJSONObject never returns null, so parseTutorRecord's null
                                // branch is not reached from here.
                                tutorRecords.add(parseTutorRecord(tutorRecordsJsonArray.getJSONObject(j)));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
