/*
 * A plain serializable record of one question and the user's answer, with public fields named
 * after the JSON keys.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.io.Serializable;

/**
 * One practice question: its html, the options, the right option, the knowledge point and the
 * worked answer (jieda); status and submit_answer hold the user's answer (1 right, 2 wrong).
 */
public class PracticeItemPojo implements Serializable {
    public int question_id;
    public int question_type;
    public String question_html;
    public String option_html;
    public String answer_option;
    public String knowledge_point;
    public String jieda;
    /**
     * Holds the int default 0 until it is set to 1 or 2.
     */
    public int status;
    public String submit_answer;
}
