/*
 * Supplies subject lists for each school stage and maps grade names to stages. getSubjects builds
 * a list through buildSubjects, optionally prefixed with "全部", and caches it per stage in one of
 * two lazily created maps, so every caller asking for a stage shares one list object. stageOf maps
 * grades to stages in the same lazy way, and isKnownGrade tests membership in a resource array
 * loaded when the class initializes.
 */
package unnamed;

import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 科目列表
 */
public class SubjectLists {

    /**
     * Read from application resources at class load, so getGlobalContext must return a context by
     * the time this class is first used.
     */
    public static List<String> teacherPopGrades = Arrays.asList(
            LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.teachers_pop_grade_detail_array)
    );
    private static List<String> primarySubjects = Arrays.asList("数学", "语文", "英语", "心理");
    private static List<String> juniorSubjects = Arrays.asList("数学", "语文", "英语", "生物", "政治", "历史", "地理", "心理");
    private static List<String> seniorSubjects = Arrays.asList("数学", "语文", "英语", "生物", "政治", "历史", "地理", "物理", "心理");
    private static List<String> allSubjects = Arrays.asList("数学", "语文", "英语", "生物", "政治", "历史", "地理", "物理", "化学", "心理");
    private static HashMap<String, String> gradeToStage = null;
    private static HashMap<String, List<String>> subjectsCache = null;
    private static HashMap<String, List<String>> subjectsWithAllCache = null;

    private static List<String> buildSubjects(String stage) {
        // Only "小学" gets the short list; an empty stage and every other stage, including "初中" and
        // "高中", get allSubjects.
        if (TextUtils.isEmpty(stage)) {
            return allSubjects;
        } else if ("小学".compareTo(stage) == 0) {
            return primarySubjects;
        }
        return allSubjects;
    }

    public static boolean isKnownGrade(String grade) {
        return !TextUtils.isEmpty(grade) && teacherPopGrades.indexOf(grade) >= 0;
    }

    private static List<String> buildSubjectsWithAll(String stage) {
        List<String> subjects = buildSubjects(stage);
        // Example: stage "小学" yields [全部, 数学, 语文, 英语, 心理].
        List<String> subjectsWithAll = new ArrayList<String>(subjects.size() + 1);
        subjectsWithAll.add("全部");
        subjectsWithAll.addAll(subjects);
        return subjectsWithAll;
    }

    public static List<String> getSubjectsForStage(String stage) {
        return getSubjects(stage, false);   // default without including "All"
    }

    /**
     * Get a subject list for the given stage.
     *
     * @param stage          the given stage
     * @param includeAllTerm whether include the term "全部" in the list
     * @return the subject list
     */
    public static List<String> getSubjects(String stage, boolean includeAllTerm) {
        List<String> subjects = null;
        // A null stage and an empty stage share one cache entry under "".
        stage = (stage == null) ? "" : stage;
        if (!includeAllTerm) {
            if (subjectsCache == null) {
                subjectsCache = new HashMap<>();
            }
            subjects = subjectsCache.get(stage);
            if (subjects == null) {
                // Lists are cached and returned as they are, so callers must not change them. The
                // lists without "全部" are fixed-size Arrays.asList lists that several stages share.
                subjects = SubjectLists.buildSubjects(stage);
                subjectsCache.put(stage, subjects);
            }
        } else {
            if (subjectsWithAllCache == null) {
                subjectsWithAllCache = new HashMap<>();
            }
            subjects = subjectsWithAllCache.get(stage);
            if (subjects == null) {
                subjects = SubjectLists.buildSubjectsWithAll(stage);
                subjectsWithAllCache.put(stage, subjects);
            }
        }
        return subjects;
    }

    public static String stageOf(String grade) {
        // Built once on the first call, with both stage names and grade names as keys. Example:
        // "八年级" gives "初中"; an unlisted or empty grade gives null.
        if (gradeToStage == null) {
            gradeToStage = new HashMap<>();
            gradeToStage.put("小学", "小学");

            gradeToStage.put("初中", "初中");
            gradeToStage.put("七年级", "初中");
            gradeToStage.put("八年级", "初中");
            gradeToStage.put("九年级", "初中");

            gradeToStage.put("高中", "高中");
            gradeToStage.put("高一", "高中");
            gradeToStage.put("高二", "高中");
            gradeToStage.put("高三", "高中");
        }
        String stage = null;
        if (!TextUtils.isEmpty(grade)) {
            stage = gradeToStage.get(grade);

        }
        return stage;
    }
}
