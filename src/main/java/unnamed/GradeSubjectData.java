/*
 * Builds a fixed table of school grades, each with a display label and the subjects offered for
 * it, and keeps the latest table in a static field.
 */
package unnamed;

import java.util.ArrayList;

public class GradeSubjectData {
	/**
	 * Replaced, not cleared, on each call to createGradeList, so a caller still holding an earlier
	 * list keeps that old list. It is null until the first call.
	 */
	public static ArrayList<GradeEntry> grades;

	/**
	 * Every call makes new entries and new subject lists, so editing one entry's subjects never
	 * touches another's. Subject counts grow down the table: 3 for the first entry, 7 for the
	 * second, 8 for the third, and 9 for each of the last four.
	 */
	public static ArrayList<GradeEntry> createGradeList() {

		grades = new ArrayList<GradeEntry>();
		GradeEntry primaryGrade = new GradeEntry();
		GradeEntry Grade7 = new GradeEntry();
		GradeEntry Grade8 = new GradeEntry();
		GradeEntry Grade9 = new GradeEntry();
		GradeEntry Grade10 = new GradeEntry();
		GradeEntry Grade11 = new GradeEntry();
		GradeEntry Grade12 = new GradeEntry();

		primaryGrade.label = "小学";
		Grade7.label = "七年级";
		Grade8.label = "八年级";
		Grade9.label = "九年级";
		Grade10.label = "高一";
		Grade11.label = "高二";
		Grade12.label = "高三";

		// The first three subjects are the same, in the same order, in every entry, so indexes 0
		// to 2 name the same subject across all grades.
		primaryGrade.subjects = new ArrayList<String>();
		primaryGrade.subjects.add("语文");
		primaryGrade.subjects.add("数学");
		primaryGrade.subjects.add("英语");

		Grade7.subjects = new ArrayList<String>();
		Grade7.subjects.add("语文");
		Grade7.subjects.add("数学");
		Grade7.subjects.add("英语");
		Grade7.subjects.add("生物");
		Grade7.subjects.add("政治");
		Grade7.subjects.add("历史");
		Grade7.subjects.add("地理");

		Grade8.subjects = new ArrayList<String>();
		Grade8.subjects.add("语文");
		Grade8.subjects.add("数学");
		Grade8.subjects.add("英语");
		Grade8.subjects.add("生物");
		Grade8.subjects.add("政治");
		Grade8.subjects.add("历史");
		Grade8.subjects.add("地理");
		Grade8.subjects.add("物理");

		Grade9.subjects = new ArrayList<String>();
		Grade9.subjects.add("语文");
		Grade9.subjects.add("数学");
		Grade9.subjects.add("英语");
		Grade9.subjects.add("生物");
		Grade9.subjects.add("政治");
		Grade9.subjects.add("历史");
		Grade9.subjects.add("地理");
		Grade9.subjects.add("物理");
		Grade9.subjects.add("化学");

		Grade10.subjects = new ArrayList<String>();
		Grade10.subjects.add("语文");
		Grade10.subjects.add("数学");
		Grade10.subjects.add("英语");
		Grade10.subjects.add("生物");
		Grade10.subjects.add("政治");
		Grade10.subjects.add("历史");
		Grade10.subjects.add("地理");
		Grade10.subjects.add("物理");
		Grade10.subjects.add("化学");

		Grade11.subjects = new ArrayList<String>();
		Grade11.subjects.add("语文");
		Grade11.subjects.add("数学");
		Grade11.subjects.add("英语");
		Grade11.subjects.add("生物");
		Grade11.subjects.add("政治");
		Grade11.subjects.add("历史");
		Grade11.subjects.add("地理");
		Grade11.subjects.add("物理");
		Grade11.subjects.add("化学");

		Grade12.subjects = new ArrayList<String>();
		Grade12.subjects.add("语文");
		Grade12.subjects.add("数学");
		Grade12.subjects.add("英语");
		Grade12.subjects.add("生物");
		Grade12.subjects.add("政治");
		Grade12.subjects.add("历史");
		Grade12.subjects.add("地理");
		Grade12.subjects.add("物理");
		Grade12.subjects.add("化学");

		// Insertion order is the list order: the first entry at index 0, then the six later
		// entries at indexes 1 to 6 in the order they are added here.
		grades.add(primaryGrade);
		grades.add(Grade7);
		grades.add(Grade8);
		grades.add(Grade9);
		grades.add(Grade10);
		grades.add(Grade11);
		grades.add(Grade12);

		return grades;

	}
}
