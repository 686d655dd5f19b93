/*
 * Response whose data is a live course detail; the live classes it holds serve as the list items.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.LiveCourseDetail;

import java.util.ArrayList;

public class LiveCourseListResponse extends ListResponse<ClassInfo> {

    private LiveCourseDetail data;

    public LiveCourseDetail getData() {
        return data;
    }

    @Override
    public ArrayList<ClassInfo> getItems() {
        // A missing data block gives null items, not an empty list.
        if(data != null)
            return data.getLiveClasses();
        else
            return null;
    }
}
