/*
 * Callback that receives a teacher together with the button shown for that teacher.
 */
package unnamed;

import android.widget.Button;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;

/**
 * Handles a tap on the action button of a teacher row (apply, book, follow...).
 */
public interface TeacherBinder {
    void bindTeacher(Teacher teacher, Button button);
}
