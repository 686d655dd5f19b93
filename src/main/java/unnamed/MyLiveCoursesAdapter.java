/*
 * updateFirstCompletedIndex finds the split and stores it in firstCompletedIndex, which getCount,
 * getItemViewType and getDataIndex all read; getCount and notifyDataSetChanged refresh it, so
 * positions match the list as of the latest count. createView picks a header or a course row by
 * view type and, for courses, turns the list position into an items index before binding. Course
 * rows open the course's class list; the pending header's empty block closes the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyLiveClassListActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.ArrayList;

/**
 * Lists the user's live courses under two headers: a pending header at list position 0, and a
 * completed header inserted just before the first course with status 3. Only that first status-3
 * course is looked up, so the completed header marks a single split point.
 */
public class MyLiveCoursesAdapter extends TypedListAdapter {

    private static final String logTag = "MyLiveCoursesAdapter";

    /**
     * The view types must run from 0 to getViewTypeCount() - 1 for the list to recycle views.
     */
    private static final int VIEW_TYPE_MARKER = 0;
    private static final int VIEW_TYPE_COURSE = 1;

    /**
     * -1 when items is null, empty or holds no status-3 course; then only the pending header is
     * shown.
     */
    private int firstCompletedIndex = -1;

    /**
     * Used for inflating, resources, starting the class list and finishing the screen.
     */
    private Activity activity;

    public MyLiveCoursesAdapter(BackActionBarActivity activity, ArrayList<Course> items) {
        super(activity);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Recomputes the split on every call so the count matches items even if the list changed
        // without notifyDataSetChanged. For example, 5 courses with the first completed at index 2
        // give 5 + 1 + 1 = 7 rows. A null or empty list gives 0 rows and no headers.
        updateFirstCompletedIndex();
        if (null == items) return 0;
        int count = items.size();
        // The pending header is counted only when there is at least one course.
        if (count > 0) count++;
        // The completed header is counted only when a status-3 course exists; that index is always
        // below the list size, so the first test then passes.
        if (count > firstCompletedIndex && firstCompletedIndex >= 0) count++;
        return count;
    }

    /**
     * Reads firstCompletedIndex as last computed, so it relies on getCount having run for the
     * current list; with index -1 only position 0 is a header.
     */
    @Override
    public int getItemViewType(int position) {
        // With firstCompletedIndex 2, position 3 is the completed header.
        return (position == 0 || (position - 1) == firstCompletedIndex) ? VIEW_TYPE_MARKER : VIEW_TYPE_COURSE;
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than the highest type value, so 2 here for types 0 and 1.
        return 1 + VIEW_TYPE_COURSE;
    }

    @Override
    public Object getItem(int position) {
        return getCourse(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids do not tell rows apart.
        return 0;
    }

    public Course getCourse(int position) {
        // Takes a list position, not an items index; only course rows map to a course.
        return (Course) items.get(getDataIndex(position));
    }


    @Override
    public void notifyDataSetChanged() {
        // Recomputed before super so the views rebuilt by the notification see the new split.
        updateFirstCompletedIndex();
        super.notifyDataSetChanged();
    }

    /**
     * Maps a list position to an index in items: one header is skipped before the split, two after
     * it. With firstCompletedIndex 2, positions 1 and 2 map to 0 and 1, and positions 4, 5 and 6
     * map to 2, 3 and 4.
     */
    private int getDataIndex(int position) {
        // With no completed course every course sits one below its position.
        if (firstCompletedIndex >= 0 && (position - 2) >= firstCompletedIndex) {
            // position去头去尾 然后判是不是到了firstCompletedIndex之后的位置
            return position - 2;
        }
        return position - 1;
    }

    private void updateFirstCompletedIndex() {
        // Linear scan for the first status-3 course, so the list's order decides where the split
        // falls.
        int index = -1;
        if (null != items) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                // status 3 marks a completed course
                if (((Course) items.get(i)).getStatus() == 3) {
                    index = i;
                    break;
                }
            }
        }
        firstCompletedIndex = index;
        // Logged on every recomputation, which every getCount triggers.
        Logger.logDebug(logTag, "indexOfFirstCompletedCourse " + index);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        View view;
        // Headers get the position itself, which getMarkerView uses to pick the title; courses get
        // the items index.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_MARKER:
                view = getMarkerView(position, convertView, parent);
                break;
            default:
                view = getCourseView(getDataIndex(position), convertView, parent);
                break;
        }
        return view;
    }

    private View getMarkerView(int position, View convertView, ViewGroup parent) {
        MarkerViewHolder holder;
        if (null == convertView) {
            holder = new MarkerViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_courses_marker, null);
            holder.markerText = (TextView) convertView.findViewById(R.id.tvItemMyCourseMarker);
            holder.emptyLayout = (LinearLayout) convertView.findViewById(R.id.ll_empty);
            convertView.setEnabled(false);
            convertView.setTag(holder);
        } else {
            holder = (MarkerViewHolder) convertView.getTag();
        }
        // Position 0 gets the pending title, the other header the completed title.
        holder.markerText.setText(position == 0 ? "待上的课程" : "已完成的课程");
        if (position == 0) {
            // When the first course is already completed, the pending section has nothing under
            // it, so the empty block shows; tapping it closes the screen.
            if (firstCompletedIndex == 0) {
                holder.emptyLayout.setVisibility(View.VISIBLE);
                holder.emptyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            } else {
                holder.emptyLayout.setVisibility(View.GONE);
            }
        } else {
            // Hidden here too because header views are recycled between both headers and may still
            // show the block from position 0.
            holder.emptyLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Expects an index into items, not a list position; createView converts it with getDataIndex.
     */
    public View getCourseView(int position, View convertView, ViewGroup parent) {
        LiveCoursesViewHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_live_courses, null);
            holder = new LiveCoursesViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tvItemLiveCoursesTitle);
            holder.duration = (TextView) convertView.findViewById(R.id.tvItemLiveCoursesDuration);
            holder.teacherIcon = (CircleImageView) convertView.findViewById(R.id.imvItemLiveCoursesTeacherIcon);
            holder.teacherName = (TextView) convertView.findViewById(R.id.tvItemLiveCoursesTeacherName);
            convertView.setTag(holder);
        } else {
            holder = (LiveCoursesViewHolder) convertView.getTag();
        }

        // position here is already an items index.
        final Course course = (Course) items.get(position);
        // A null course leaves the row as it was last bound.
        if (null != course) {
            // Replaced on every bind so a recycled row opens the course it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MyLiveClassListActivity.class);
                    intent.putExtra("COURSE_ID", course.getCourseId());
                    activity.startActivity(intent);
                }
            });
            holder.title.setText(course.getCourseName());
            if (!TextUtils.isEmpty(course.getBrief())) {
                // Status 1 gets the live icon and red text, every other status the clock icon and
                // black text.
                if (course.getStatus() == 1) {
                    Drawable icon = activity.getResources().getDrawable(R.drawable.wb_live_tip);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    holder.duration.setCompoundDrawables(icon, null, null, null);
                    holder.duration.setText(course.getBrief());
                    holder.duration.setTextColor(activity.getResources().getColor(R.color.live_status_red));
                } else {
                    Drawable icon = activity.getResources().getDrawable(R.drawable.ic_time_dark);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    holder.duration.setCompoundDrawables(icon, null, null, null);
                    holder.duration.setText(course.getBrief());
                    holder.duration.setTextColor(activity.getResources().getColor(R.color.live_status_black));
                }
            } else {
                // An empty brief clears the text and sets black; the icon is left to the status
                // drawable below.
                holder.duration.setText("");
                holder.duration.setTextColor(activity.getResources().getColor(R.color.live_status_black));
            }

            // Same order rule as the brief block: a status drawable replaces the icon set there,
            // while the brief text and colour stay.
            Drawable statusDrawable = activity.getResources().getDrawable(course.getStatusResource());
            if (null != statusDrawable) {
                statusDrawable.setBounds(0, 0, statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
                holder.duration.setCompoundDrawables(statusDrawable, null, null, null);
            }
            AvatarLoader.showAvatarImage(holder.teacherIcon, course.getTeacherImageUrl(), position);
            holder.teacherName.setText(course.getTeacherName());
        }
        return convertView;
    }

    /**
     * Views of a header row, kept in its tag so recycling skips findViewById.
     */
    static class MarkerViewHolder {
        public LinearLayout emptyLayout;
        public TextView markerText;
    }

    /**
     * Views of a course row, cached in the tag the same way.
     */
    static class LiveCoursesViewHolder {
        public TextView title;
        public TextView duration;
        public CircleImageView teacherIcon;
        public TextView teacherName;
    }

}
