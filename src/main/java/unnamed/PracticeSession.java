/*
 * Holds one practice paper's questions and progress in static fields shared across the whole
 * process, plus lookup helpers that map subject, grade and level codes to labels and back. load
 * and reset keep the same list object and refill it, while setItems swaps in the caller's list.
 * The answered-state queries read each item's submit_answer and status. currentIndex is -1 after
 * reset until a caller sets or restores it.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;

import java.util.ArrayList;
import java.util.List;

public class PracticeSession {

    private static boolean submitted;
    private static int currentIndex;
    /**
     * load and reset keep this same list object, but setItems replaces it with the caller's list,
     * so a later reset or load clears that caller's list too.
     */
    private static List<PracticeItemPojo> items = new ArrayList<>();

    public static void load(List<PracticeItemPojo> pages) {
        // reset runs first, so a load never mixes new pages with old ones, and it also clears
        // submitted and currentIndex.
        reset();
        items.addAll(pages);
    }

    public static void reset() {
        items.clear();
        submitted = false;
        currentIndex = -1;
    }

    public static void markSubmitted() {
        submitted = true;
    }

    public static boolean isSubmitted() {
        return submitted;
    }

    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Restoring a position also marks the paper as submitted.
     */
    public static void restoreState(int indexToRestore) {
        currentIndex = indexToRestore;
        submitted = true;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the live list, not a copy; changes made through it change the session.
     */
    public static List<PracticeItemPojo> getItems() {
        return items;
    }

    /*
    当前卷子做到的进度
     */
    public static int findResumeIndex() {
        // Tracks the highest answered index, not the first gap: with five items where 0 and 3 are
        // answered, last is 3 and the result is 4.
        int last = -1;
        for (int i = 0; i < items.size(); i++) {
            PracticeItemPojo item = items.get(i);
            if (!TextUtils.isEmpty(item.submit_answer)) {
                last = i;
            }
        }
        // Returns the item after the last answered one, so answers at 0 to 2 of 5 give 3 and no
        // answers give 0. When the last item is answered, last is returned as is, such as 4 of 5.
        // An empty list reaches max(-1, 0) = 0.
        if (last < items.size() - 1) {
            return last + 1;
        }
        return Math.max(last, 0);
    }

    public static void setItems(List<PracticeItemPojo> practices) {
        items = practices;
    }

    /**
     * An empty list has no unanswered item, so this returns false, as hasAnswered does.
     */
    public static boolean hasUnanswered() {
        for (PracticeItemPojo item : items) {
            if (TextUtils.isEmpty(item.submit_answer)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAnswered() {
        for (PracticeItemPojo item : items) {
            if (!TextUtils.isEmpty(item.submit_answer)) {
                return true;
            }
        }
        return false;
    }

    public static int countCorrect() {
        int count = 0;
        for (PracticeItemPojo item : items) {
            // Only answered items count, status 1 here and status 2 in countWrong, so an
            // unanswered item is in neither count even if its status is set.
            if (!TextUtils.isEmpty(item.submit_answer) && item.status == 1) {
                count++;
            }
        }
        return count;
    }

    public static int countWrong() {
        int count = 0;
        for (PracticeItemPojo item : items) {
            if (!TextUtils.isEmpty(item.submit_answer) && item.status == 2) {
                count++;
            }
        }
        return count;
    }

    public static String stageName(int level) {
        String levelStr;
        // Levels 5 and below, including zero and negatives, map to primary; only 6 maps to junior
        // high; anything above 6 maps to senior high.
        if (level <= 5) {
            levelStr = "小学";
        } else if (level == 6) {
            levelStr = "初中";
        } else {
            levelStr = "高中";
        }
        return levelStr;
    }

    public static int subjectIdOf(String subject) {
        // A null subject throws NullPointerException here, because a switch on a String
        // dereferences it; unknown names return 0. Junior ids equal subjectCodeOf codes, senior
        // ids add 20 (physics 5 becomes 25), and primary Chinese, math and English add 40.
        switch (subject) {
            case "小学数学":
                return 42;
            case "小学语文":
                return 41;
            case "小学英语":
                return 43;
            case "初中数学":
                return 2;
            case "初中语文":
                return 1;
            case "初中英语":
                return 3;
            case "初中科学":
                return 4;
            case "初中物理":
                return 5;
            case "初中化学":
                return 6;
            case "初中历史":
                return 8;
            case "初中地理":
                return 7;
            case "初中生物":
                return 9;
            case "初中政治":
                return 10;
            case "高中数学":
                return 22;
            case "高中语文":
                return 21;
            case "高中英语":
                return 23;
            case "高中物理":
                return 25;
            case "高中化学":
                return 26;
            case "高中历史":
                return 28;
            case "高中地理":
                return 27;
            case "高中生物":
                return 29;
            case "高中政治":
                return 30;
            case "高中科学":
                return 24;
            default:
                return 0;
        }
    }

    public static String subjectName(int subject) {
        // Codes 1 to 10 invert subjectCodeOf; any other code comes back as its digits, so 11 gives
        // "11".
        String subjectName = String.valueOf(subject);
        switch (subject) {
            case 1:
                subjectName = "语文";
                break;
            case 2:
                subjectName = "数学";
                break;
            case 3:
                subjectName = "英语";
                break;
            case 4:
                subjectName = "科学";
                break;
            case 5:
                subjectName = "物理";
                break;
            case 6:
                subjectName = "化学";
                break;
            case 7:
                subjectName = "地理";
                break;
            case 8:
                subjectName = "历史";
                break;
            case 9:
                subjectName = "生物";
                break;
            case 10:
                subjectName = "政治";
                break;
        }
        return subjectName;
    }

    public static String gradeName(int grade) {
        // Unlisted codes come back as digits. Primary years use 101 to 106, junior years 7 to 9
        // and senior years 11 to 13, while 2 and 3 name whole stages and 121 an olympiad math
        // track.
        String gradeName = String.valueOf(grade);
        switch (grade) {
            case 101:
                gradeName = "一年级";
                break;
            case 102:
                gradeName = "二年级";
                break;
            case 103:
                gradeName = "三年级";
                break;
            case 104:
                gradeName = "四年级";
                break;
            case 105:
                gradeName = "五年级";
                break;
            case 106:
                gradeName = "六年级";
                break;
            case 7:
                gradeName = "七年级";
                break;
            case 8:
                gradeName = "八年级";
                break;
            case 9:
                gradeName = "九年级";
                break;
            case 2:
                gradeName = "初中";
                break;
            case 3:
                gradeName = "高中";
                break;
            case 11:
                gradeName = "高一";
                break;
            case 12:
                gradeName = "高二";
                break;
            case 13:
                gradeName = "高三";
                break;
            case 121:
                gradeName = "小学奥数";
                break;
        }

        return gradeName;
    }

    public static String formatYearMonth(String yearMonth) {
        // Only six-character input is reformatted, so "123456" becomes "1234.56". Null, empty or
        // other lengths are returned unchanged, and the characters are not checked to be digits.
        if (TextUtils.isEmpty(yearMonth) || yearMonth.length() != 6) {
            return yearMonth;
        }
        return yearMonth.substring(0, 4) + "." + yearMonth.substring(4, 6);
    }

    public static int gradeToCode(int grade) {
        // Maps a zero-based position to codes gradeName knows: 0 to 5 give 101 to 106, 6 gives
        // stage code 2, 7 gives 3, and anything else gives 0.
        switch (grade) {
            case 0:
                return 101;
            case 1:
                return 102;
            case 2:
                return 103;
            case 3:
                return 104;
            case 4:
                return 105;
            case 5:
                return 106;
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                break;
        }
        return 0;
    }

    public static int subjectCodeOf(String subject) {
        // Logs every call at error level, including null input.
        Log.e("TAG", "subject:" + subject);
        // A null or empty subject skips the switch and returns 0, as does any unknown name.
        if (!TextUtils.isEmpty(subject)) {
            switch (subject) {
                case "语文":
                    return 1;
                case "数学":
                    return 2;
                case "英语":
                    return 3;
                case "物理":
                    return 5;
                case "生物":
                    return 9;
                case "历史":
                    return 8;
                case "化学":
                    return 6;
                case "地理":
                    return 7;
                case "政治":
                    return 10;
                case "科学":
                    return 4;
            }
        }
        return 0;
    }

    public static String levelIdRange(int currentTypeCode) {
        String levelRange = "";
        // Each step of 1 in the code moves both ends by 3, so 2 gives [1008,1009], which is 1002 +
        // 6 and 1003 + 6. Codes outside 0 to 5 give an empty string.
        switch (currentTypeCode) {
            case 0:
                levelRange = "[1002,1003]";
                break;
            case 1:
                levelRange = "[1005,1006]";
                break;
            case 2:
                levelRange = "[1008,1009]";
                break;
            case 3:
                levelRange = "[1011,1012]";
                break;
            case 4:
                levelRange = "[1014,1015]";
                break;
            case 5:
                levelRange = "[1017,1018]";
                break;
        }
        return levelRange;
    }
}
