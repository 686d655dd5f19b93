package com.obtezo.zuoyeshenqi.afanti.practice;

/**
 * The knowledge points of a primary grade (grade index 0 to 5) and subject. The list is the one
 * of the higher grades: the stage and subject pick the knowledge tree, a tap opens a practice set.
 */
public class PracticeQuestionNewListActivity extends PracticeQuestionListActivity {
}
