/*
 * Holds one class's id, name, brief, status code and two integer flags, each mapped from a JSON
 * key through @JsonField, and derives view-facing answers from them. The status is compared
 * against three constants: isFinished and isEnterable test it, and getStatusDrawable maps it to a
 * drawable resource id. The flags are ints, and isEnterable counts only the value 1 as set.
 */
package unnamed;

import com.obtezo.toptutor.R;

public class ClassInfo {
    /**
     * Values of classStatus; any other value makes isFinished and isEnterable false and gets the
     * same icon as pending.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_FINISHED = 2;

    @JsonField(name = "class_id")
    private String classId;
    @JsonField(name = "class_name")
    private String className;
    @JsonField(name = "class_brief")
    private String classBrief;
    @JsonField(name = "class_status")
    private int classStatus;
    @JsonField(name = "is_commented")
    private int isCommented;
    @JsonField(name = "is_student_room_available")
    private int isStudentRoomAvailable;

    public int getStudentRoomAvailable() {
        return isStudentRoomAvailable;
    }

    public void setStudentRoomAvailable(int isStudentRoomAvailable) {
        this.isStudentRoomAvailable = isStudentRoomAvailable;
    }

    public int getCommented() {
        return isCommented;
    }

    public void setCommented(int isCommented) {
        this.isCommented = isCommented;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassBrief() {
        return classBrief;
    }

    public void setClassBrief(String classBrief) {
        this.classBrief = classBrief;
    }

    public int getClassStatus() {
        return classStatus;
    }

    public void setClassStatus(int classStatus) {
        this.classStatus = classStatus;
    }

    public boolean isFinished() {
        return classStatus == STATUS_FINISHED;
    }

    /**
     * Entry is allowed while active, or while pending if the room flag is exactly 1; e.g. status 0
     * with flag 1 gives true, while status 0 with flag 0, or status 2, gives false.
     */
    public boolean isEnterable() {
        return classStatus == STATUS_ACTIVE || (classStatus == STATUS_PENDING && isStudentRoomAvailable == 1);
    }

    public int getStatusDrawable(){
        // Pending and unknown statuses keep this default icon, since the pending case falls
        // through to default without changing it.
        int resId = R.drawable.ic_time_dark;
        switch (classStatus){
            case ClassInfo.STATUS_ACTIVE:
                resId = R.drawable.wb_live_tip;
                break;
            case ClassInfo.STATUS_FINISHED:
                resId = R.drawable.wb_live_tip2;
                break;
            case ClassInfo.STATUS_PENDING:
                //default
            default:
                break;
        }
        return resId;
    }
}
