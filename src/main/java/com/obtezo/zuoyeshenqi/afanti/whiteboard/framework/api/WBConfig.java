/*
 * Process-wide whiteboard settings held in public statics, so any code can change the flag, scale
 * and app key, plus the whiteboard kinds.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api;

public class WBConfig {
    public static boolean enabled = false;

    public static float scale = 1.0f;

    public static final int defaultType = 2;
    private static final int typeOneToOne = 0;
    private static final int typeSubjectTutor = 1;

    public static String appKey = "YOUR_APP_KEY";

    public enum WhiteBoardType {
        OneToOne,
        SubjectTutor,
        BookingCourse;
    }
}
