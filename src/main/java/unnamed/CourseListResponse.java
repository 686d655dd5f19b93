/*
 * Response whose data block holds both courses and subjects. Only the courses serve as the list
 * items.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.pojo.Course;

import java.util.ArrayList;
import java.util.List;

public class CourseListResponse extends ListResponse<Course> {

    public static class CourseListData {
        public ArrayList<Course> courses;
        public List<String> subjects;
    }

    private CourseListData data;

    public CourseListData getData() {
        return data;
    }

    @Override
    public ArrayList<Course> getItems() {
        // Returns null when the data block is absent, so callers must handle null as well as an
        // empty list.
        return data == null ? null : data.courses;
    }

}
