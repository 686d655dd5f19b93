/*
 * Two-way lookups between numeric codes and Chinese labels for school subjects and grades. Name
 * lookups return an empty string for unknown codes, and code lookups return -1 for unknown labels,
 * so each pair round-trips only for the codes listed.
 */
package unnamed;

public class EducationLabels {

    /**
     * Codes 1 to 11 are, in order: Chinese, math, English, science, physics, chemistry, geography,
     * history, biology, politics and psychology. For example 3 gives 英语, while 0 or 12 give an
     * empty string.
     */
    public static String getSubjectName(int code) {
        // An empty string, not null, is the result for any code outside the cases below, so
        // callers can display it without a null check.
        String name = "";
        switch (code) {
            case 1:
                name = "语文";
                break;
            case 2:
                name = "数学";
                break;
            case 3:
                name = "英语";
                break;
            case 4:
                name = "科学";
                break;
            case 5:
                name = "物理";
                break;
            case 6:
                name = "化学";
                break;
            case 7:
                name = "地理";
                break;
            case 8:
                name = "历史";
                break;
            case 9:
                name = "生物";
                break;
            case 10:
                name = "政治";
                break;
            case 11:
                name = "心理";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * The codes are not contiguous: 7 to 9 are grades seven to nine, 11 to 13 the three senior
     * high years, 101 to 106 primary grades one to six, and 121 primary olympiad math. So 10 or
     * 100 give an empty string.
     */
    public static String getGradeName(int code) {
        String name = "";
        switch (code) {
            case 7:
                name = "七年级";
                break;
            case 8:
                name = "八年级";
                break;
            case 9:
                name = "九年级";
                break;
            case 11:
                name = "高一";
                break;
            case 12:
                name = "高二";
                break;
            case 13:
                name = "高三";
                break;
            case 101:
                name = "一年级";
                break;
            case 102:
                name = "二年级";
                break;
            case 103:
                name = "三年级";
                break;
            case 104:
                name = "四年级";
                break;
            case 105:
                name = "五年级";
                break;
            case 106:
                name = "六年级";
                break;
            case 121:
                name = "小学奥数";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Inverse of getGradeName: 高二 gives 12 and unknown text gives -1. A null argument throws
     * NullPointerException, because a switch on a String calls its hashCode.
     */
    public static int getGradeCode(String gradeName) {
        int grade = -1;
        switch (gradeName) {
            case "七年级":
                grade = 7;
                break;
            case "八年级":
                grade = 8;
                break;
            case "九年级":
                grade = 9;
                break;
            case "高一":
                grade = 11;
                break;
            case "高二":
                grade = 12;
                break;
            case "高三":
                grade = 13;
                break;
            case "一年级":
                grade = 101;
                break;
            case "二年级":
                grade = 102;
                break;
            case "三年级":
                grade = 103;
                break;
            case "四年级":
                grade = 104;
                break;
            case "五年级":
                grade = 105;
                break;
            case "六年级":
                grade = 106;
                break;
            case "小学奥数":
                grade = 121;
                break;
        }
        return grade;
    }

    /**
     * Inverse of getSubjectName: 物理 gives 5. Matching is exact, so surrounding spaces yield -1,
     * and null throws NullPointerException as in getGradeCode.
     */
    public static int getSubjectCode(String subject) {
        int subjectCode = -1;
        switch (subject) {
            case "语文":
                subjectCode = 1;
                break;
            case "数学":
                subjectCode = 2;
                break;
            case "英语":
                subjectCode = 3;
                break;
            case "科学":
                subjectCode = 4;
                break;
            case "物理":
                subjectCode = 5;
                break;
            case "化学":
                subjectCode = 6;
                break;
            case "地理":
                subjectCode = 7;
                break;
            case "历史":
                subjectCode = 8;
                break;
            case "生物":
                subjectCode = 9;
                break;
            case "政治":
                subjectCode = 10;
                break;
            case "心理":
                subjectCode = 11;
                break;
        }
        return subjectCode;
    }
}
