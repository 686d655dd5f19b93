/*
 * Holds the selection state of a teacher list's filter and sort popups (grade, subject, sex, type,
 * sort) and turns it into display strings. Setters map a popup index to its option text, and
 * buildFilterText joins the non-default choices into filterStr. saveState copies the current
 * values into the old* fields and restoreState copies them back, so a popup can be cancelled.
 * isChanged compares only the filter and sort texts with that snapshot. The grade list in use
 * depends on filterMode, and subject options depend on gradeStr, so a grade must be set before a
 * subject.
 */
package unnamed;

import android.content.Context;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeachersFilter {
    final String TAG = "TeachersUtils";

    /**
     * Loaded once at class initialization from the global application context, so that context
     * must exist before the class is first used; Arrays.asList gives fixed-size lists.
     */
    public static List<String> gradeDetailOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_grade_detail_array));
    public static List<String> gradeOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_grade_array));
    public static List<String> subjectOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_subject_array));
    public static List<String> sexOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_sex_array));
    public static List<String> sortOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_sort_array));
    public static List<String> typeOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_type_array));
    public static List<String> primarySubjectOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_subject_primary_array));
    public static List<String> paidanSubjectOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_subject_paidan_array));
    public static List<String> primaryPaidanSubjectOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources()
            .getStringArray(R.array.teachers_pop_subject_primary_paidan_array));
    /**
     * Shared across instances and built lazily by setFilterMode: the literal "全部" at index 0
     * followed by every entry of gradeDetailOptions.
     */
    public static List<String> filteredGrades = null;
    private boolean filterMode = false;

    /**
     * Upper bound source for getSortIndex; six slots, so valid indexes are 0 to 5.
     */
    public int[] sortIndexes = new int[]{0, 1, 2, 3, 4, 5};
    private String filterStr = "";
    private String sortStr = "";
    private String gradeStr = "全部";
    private String subjectStr = "全部";
    private String sexStr = "全部";
    private String typeStr = "全部";
    private int gradeSel = 0;
    private int subjectSel = 0;
    private int sexSel = 0;
    private int sortSel = 0;
    private int typeSel = 0;
    private String oldFilterStr = "";
    private String oldSortStr = "";
    private String oldGradeStr = "全部";
    private String oldSubjectStr = "全部";
    private String oldSexStr = "全部";
    private String oldTypeStr = "全部";
    private int oldGradeSel = 0;
    private int oldSubjectSel = 0;
    private int oldSexSel = 0;
    private int oldSortSel = 0;
    private int oldTypeSel = 0;
    private Context context;

    /**
     * On the main page the filter starts at its default text and grade index 0; otherwise the
     * grade stored in preferences is looked up. filterMode is still false here, so loadGrade
     * searches gradeOptions.
     */
    public TeachersFilter(boolean mainPage) {
        context = LeshangxueApplication.getGlobalContext();
        if (mainPage) {
            filterStr = context.getResources().getString(R.string.teachers_main_filter);
            gradeSel = 0;
        } else {
            filterStr = loadGrade();
        }
        sortStr = context.getResources().getString(R.string.teachers_main_sort);

        // loadGrade returns the default filter text when the stored grade is not found, so that
        // case also falls through to the "total" grade text.
        if (filterStr != null && !filterStr.equalsIgnoreCase(context.getResources().getString(R.string.teachers_main_filter))) {
            //  filterStr不是默认值
            gradeStr = filterStr;
        } else {
            gradeStr = context.getResources().getString(R.string.teachers_main_total);
        }

        // Seeds the snapshot so that isChanged reports false right after construction.
        oldFilterStr = filterStr;
        oldSortStr = sortStr;
        oldGradeSel = gradeSel;
        oldTypeSel = typeSel;
    }

    public void restoreState() {
        filterStr = oldFilterStr;
        sortStr = oldSortStr;
        gradeStr = oldGradeStr;
        subjectStr = oldSubjectStr;
        sexStr = oldSexStr;
        gradeSel = oldGradeSel;
        subjectSel = oldSubjectSel;
        sexSel = oldSexSel;
        sortSel = oldSortSel;
        typeSel = oldTypeSel;
    }

    public void saveState() {
        oldFilterStr = filterStr;
        oldSortStr = sortStr;
        oldGradeStr = gradeStr;
        oldSubjectStr = subjectStr;
        oldSexStr = sexStr;

        oldGradeSel = gradeSel;
        oldSubjectSel = subjectSel;
        oldSexSel = sexSel;
        oldSortSel = sortSel;
        oldTypeSel = typeSel;
        onStateSaved();
    }

    /**
     * Only the filter and sort texts are compared, case-insensitively; a null snapshot counts as
     * changed.
     */
    public boolean isChanged() {
        AppLog.logDebug(TAG, "filter_str =" + filterStr + " old_filter_str =" + oldFilterStr
                + " sort_str = " + sortStr + " old_sort_str" + oldSortStr);
        if (oldFilterStr == null || oldSortStr == null) {
            return true;
        }

        if (!oldFilterStr.equalsIgnoreCase(filterStr)) {
            return true;
        }
        if (!oldSortStr.equalsIgnoreCase(sortStr)) {
            return true;
        }
        return false;
    }

    /**
     * Empty hook called at the end of saveState; subclasses can override it to react to a
     * committed selection.
     */
    public void onStateSaved() {
    }

    /**
     * The shared filteredGrades list is built on the first call only and reused by later
     * instances.
     */
    public void setFilterMode(boolean filterMode) {
        if (filteredGrades == null) {
            filteredGrades = new ArrayList<>(gradeDetailOptions.size() + 1);
            filteredGrades.add("全部");
            filteredGrades.addAll(gradeDetailOptions);
        }
        this.filterMode = filterMode;
    }

    private List<String> currentList() {
        return filterMode ? filteredGrades : gradeOptions;
    }

    /**
     * The local gradeStr shadows the field, so only gradeSel is updated here. An empty or unknown
     * stored value gives index -1, which resets gradeSel to 0 and returns the default filter text.
     */
    public String loadGrade() {
        String gradeStr = AppPreferences.getInstance().getString("GRADE", "");
        int index = currentList().indexOf(gradeStr);
        if (index != -1) {
            gradeSel = index;
        } else {
            gradeSel = 0;
            gradeStr = context.getResources().getString(R.string.teachers_main_filter);
        }
        AppLog.logDebug(TAG, "grade_str = " + gradeStr + " grade_sel" + gradeSel);
        return gradeStr;
    }

    /**
     * Only non-zero selections are appended, in the order type, grade, subject, sex, each followed
     * by a space. For example gradeSel 2 and subjectSel 1 with the others 0 give "<grade>
     * <subject> ". With everything at 0 the default filter text is kept.
     */
    public void buildFilterText() {
        StringBuilder filter_builder = new StringBuilder();
        filterStr = context.getResources().getString(R.string.teachers_main_filter);
        if (gradeSel != 0 || subjectSel != 0 || sexSel != 0 || typeSel != 0) {
            if (typeSel != 0) {
                filter_builder.append(typeStr).append(" ");
            }
            if (gradeSel != 0) {
                filter_builder.append(gradeStr).append(" ");
            }
            if (subjectSel != 0) {
                filter_builder.append(subjectStr).append(" ");
            }
            if (sexSel != 0) {
                filter_builder.append(sexStr).append(" ");
            }
            filterStr = filter_builder.toString();
        }
    }

    /**
     * Index 0 and below show the default sort text; a positive index must be below
     * sortOptions.size(), or get throws.
     */
    public void setSortIndex(int sortIndex) {
        sortSel = sortIndex;
        if (sortIndex > 0) {
            sortStr = sortOptions.get(sortSel);
        } else {
            sortStr = context.getResources().getString(R.string.teachers_main_sort);
        }
    }

    /**
     * No bounds check, so typeIndex must be a valid index into typeOptions.
     */
    public void setTypeIndex(int typeIndex) {
        typeSel = typeIndex;
        typeStr = typeOptions.get(typeSel);
    }

    public void setSubjectByName(String subject) {
        if (subject == null) {
            setSubjectIndex(0);
        } else {
            // Subject names are resolved against the list for the current gradeStr; a name missing
            // from it falls back to index 0.
            List<String> list = SubjectLists.getSubjects(gradeStr, true);
            int index = list.indexOf(subject);
            setSubjectIndex(index >= 0 ? index : 0);
        }
    }

    public void setSubjectIndex(int subjectIndex) {
        subjectSel = subjectIndex;
        List<String> list = SubjectLists.getSubjects(gradeStr, true);
        // Index 0, negatives and indexes past the end of the grade's subject list all show the
        // "total" text.
        if (subjectSel > 0 && subjectSel < list.size()) {
            subjectStr = list.get(subjectSel);
        } else {
            subjectStr = context.getResources().getString(R.string.teachers_main_total);
        }
    }

    public void setSexIndex(int sexIndex) {
        sexSel = sexIndex;
        if (sexSel > 0) {
            sexStr = sexOptions.get(sexSel);
        } else {
            sexStr = context.getResources().getString(R.string.teachers_main_total);
        }
    }

    /**
     * Sets the grade, rebuilds the filter text and snapshots grade, subject, sex and sort
     * directly, without calling onStateSaved.
     */
    public void applyFilter(String grade) {
        setGradeByName(grade);
        buildFilterText();

        oldFilterStr = filterStr;
        oldSortStr = sortStr;
        oldGradeStr = gradeStr;
        oldSubjectStr = subjectStr;
        oldSexStr = sexStr;
        oldGradeSel = gradeSel;
        oldSubjectSel = subjectSel;
        oldSexSel = sexSel;
        oldSortSel = sortSel;
    }

    /**
     * A null or empty name falls back to the stored preference grade; a name not in the current
     * list selects index 0.
     */
    public void setGradeByName(String grade) {
        if (grade == null || grade.length() == 0) {
            grade = loadGrade();
        }
        int index = currentList().indexOf(grade);
        setGradeIndex(index >= 0 ? index : 0);
    }

    //年级和科目筛选
    public void applySelection(String selectedGrade, String selectedSubject) {
        // The grade is reduced to its stage before lookup, and it is set before the subject
        // because the subject list depends on gradeStr.
        setGradeByName(SubjectLists.stageOf(selectedGrade));
        setSubjectByName(selectedSubject);
        buildFilterText();
        saveState();
    }

    public void setGradeIndex(int gradeIndex) {
        gradeSel = gradeIndex;
        if (gradeIndex > 0) {
            // gradeIndex must be below the size of the current list (filteredGrades or
            // gradeOptions), or get throws.
            gradeStr = currentList().get(gradeIndex);
        } else {
            gradeStr = context.getResources().getString(R.string.teachers_main_total);
        }
    }

    public String getSortStr() {
        return sortStr;
    }

    public String getFilterStr() {
        return filterStr;
    }

    /**
     * Unlike buildFilterText, this uses only subject and sex, and it also overwrites filterStr as
     * a side effect.
     */
    public String getFilterText() {
        StringBuilder filter_builder = new StringBuilder();
        filterStr = context.getResources().getString(R.string.teachers_main_filter);
        if (subjectSel != 0 || sexSel != 0) {
            if (subjectSel != 0) {
                filter_builder.append(subjectStr).append(" ");
            }
            if (sexSel != 0) {
                filter_builder.append(sexStr).append(" ");
            }
            filterStr = filter_builder.toString();
        }
        return filterStr;
    }

    public String getGradeStr() {
        return gradeStr;
    }

    public String getSubjectStr() {
        return subjectStr;
    }

    public String getSexStr() {
        return sexStr;
    }

    public int getGradeIndex() {
        return gradeSel;
    }

    public int getSubjectIndex() {
        return subjectSel;
    }

    public int getSexIndex() {
        return sexSel;
    }

    public int getTypeIndex() {
        return typeSel;
    }

    public int getSortIndex() {
        // Clamps only values above the array length: sortSel 7 returns 5, while sortSel 6 is
        // returned unchanged.
        return sortSel > sortIndexes.length ? sortIndexes.length - 1 : sortSel;
    }
}
