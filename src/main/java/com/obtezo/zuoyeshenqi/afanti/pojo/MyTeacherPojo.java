/*
 * Serializable summary holding two public int counts and a list of TeacherBasePojo entries.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class MyTeacherPojo implements Serializable{
    private static final long serialVersionUID = 1L;
    public int teacher_num;
    public int online_teacher_num;
    public List<TeacherBasePojo> teachers;
}
