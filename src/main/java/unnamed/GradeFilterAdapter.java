/*
 * Shows a list of grade names as selectable text rows and highlights the one that equals
 * selectedGrade, ignoring case. Tapping a different grade while the network is available makes it
 * the selection, saves it under the preference key "live_grade", redraws and reports it to the
 * listener. When offline, the selection stays as it is and the listener gets the old grade back.
 * setSelectedGrade changes the highlight from outside without saving or notifying.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

public class GradeFilterAdapter extends BaseAdapter {

    public interface OnGradeSelectedListener {
        void onGradeSelected(String grade);
    }

    public List<String> grades;
    private String selectedGrade;
    private LayoutInflater inflater;
    private OnGradeSelectedListener listener;
    private Context context;

    public GradeFilterAdapter(Context context, List<String> grades, String selected, OnGradeSelectedListener listener) {
        this.context = context;
        this.grades = grades;
        this.inflater = LayoutInflater.from(context);
        this.selectedGrade = selected;
        this.listener = listener;
    }

    public String getSelectedGrade() {
        return selectedGrade;
    }

    public void setSelectedGrade(String selectedGrade) {
        this.selectedGrade = selectedGrade;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return grades != null ? grades.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions past the end, and getView treats that the same as an empty
        // grade.
        return grades != null && grades.size() > position ? grades.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GradeViewHolder holder;
        if (convertView == null) {
            holder = new GradeViewHolder();
            convertView = inflater.inflate(R.layout.item_grade_pop, null);
            holder.gradeText = (TextView) convertView.findViewById(R.id.grade_pop_filter_tv);
            convertView.setTag(holder);
        } else {
            holder = (GradeViewHolder) convertView.getTag();
        }

        final String grade = (String) getItem(position);
        // A null or empty grade returns the row without setting its text, highlight or click
        // listener.
        if (TextUtils.isEmpty(grade)) {
            return convertView;
        }
        holder.gradeText.setText(grade);
        // The highlight match ignores case, so "A" and "a" count as the same grade.
        holder.gradeText.setSelected(grade.equalsIgnoreCase(selectedGrade));
        holder.gradeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the grade that is already selected does nothing.
                if (!grade.equalsIgnoreCase(selectedGrade)) {
                    // When offline, the listener is still called, but with the current selection
                    // instead of the tapped grade.
                    if(!NetworkUtils.isNetworkAvailable()){
                        if (listener != null) {
                            listener.onGradeSelected(selectedGrade);
                        }
                    }else {
                        selectedGrade = grade;
                        // The new grade is saved before the redraw and the callback, so the
                        // listener sees it already stored.
                        AppPreferences.getInstance().putString("live_grade", selectedGrade).applyChanges();
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onGradeSelected(selectedGrade);
                        }
                    }

                }
            }
        });

        return convertView;
    }


    static class GradeViewHolder {
        TextView gradeText;
    }
}
