/*
 * Maps a subject name to a display color value and to an icon drawable id through fixed chains of
 * string comparisons.
 */
package unnamed;

import com.obtezo.toptutor.R;

public class SubjectStyle {

    public static int colorForSubject(String subject) {
        // Null, blank and unlisted subjects all get this default, which is the same value as 数学.
        // The input is trimmed before matching, so " 语文 " gives 0x8CDEDA.
        int color = 0xFECB4E;

        if (subject != null && !subject.trim().equals("")) {
            String subj = subject.trim();

            if (subj.equals("数学")) {
                color = 0xFECB4E;
            } else if (subj.equals("语文")) {
                color = 0x8CDEDA;
            } else if (subj.equals("英语")) {
                color = 0x84E480;
            } else if (subj.equals("物理")) {
                color = 0x88CEFF;
            } else if (subj.equals("化学")) {
                color = 0xFF9B6D;
            } else if (subj.equals("历史")) {
                color = 0xF8A1C3;
            } else if (subj.equals("地理")) {
                color = 0xBE9BFF;
            } else if (subj.equals("政治")) {
                color = 0x8DA5FD;
            } else if (subj.equals("生物")) {
                color = 0xC4E966;
            }
        }
        return color;
    }


    public static int iconForSubject(String subject) {
        // Unlike colorForSubject, this neither trims nor null-checks the name. subject must be
        // non-null or equals throws NullPointerException, and any unlisted or padded name falls
        // through to new_favorete_biological_else.
        return subject.equals("数学") ? R.drawable.new_favorete_math :
                subject.equals("语文") ? R.drawable.new_favorete_chinese :
                        subject.equals("英语") ? R.drawable.new_favorete_english :
                                subject.equals("物理") ? R.drawable.new_favorete_pholothy :
                                        subject.equals("化学") ? R.drawable.new_favorete_chemestry :
                                                subject.equals("历史") ? R.drawable.new_favorete_history :
                                                        subject.equals("地理") ? R.drawable.new_favorete_geography :
                                                                subject.equals("政治") ? R.drawable.new_favorete_polity :
                                                                        subject.equals("生物") ? R.drawable.new_favorete_biological :
                                                                                R.drawable.new_favorete_biological_else;
    }

}
