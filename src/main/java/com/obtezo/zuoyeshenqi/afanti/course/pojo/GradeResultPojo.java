/*
 * Serializable value object holding one public int array named subjects.
 */
package com.obtezo.zuoyeshenqi.afanti.course.pojo;

import java.io.Serializable;

public class GradeResultPojo implements Serializable {
    public int[] subjects;
}
