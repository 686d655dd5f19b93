/*
 * Serializable holder pairing a grade string, subject index and selection flag.
 */
package com.obtezo.zuoyeshenqi.afanti.widget.choose.pojo;

import java.io.Serializable;

public class SubjectItem implements Serializable {
    public boolean isSelected;
    public String gradeStr;
    public int subjectIndex;
}
