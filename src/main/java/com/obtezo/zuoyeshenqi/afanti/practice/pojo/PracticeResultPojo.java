/*
 * Maps the fetched practice response: practice_id plus its list of question records.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * A fetched practice set: its id and its questions.
 */
public class PracticeResultPojo {
    public int practice_id;
    public List<PracticeItemPojo> items;
}
