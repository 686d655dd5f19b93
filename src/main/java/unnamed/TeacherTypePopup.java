/*
 * Bottom popup listing teacher types. A pick updates the level and price labels, saves the type in
 * AppPreferences and WhiteBoardDispatchFragment.tutorType, then dismisses. The grid and its
 * adapter are built once in the constructor from the given teacher list.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardDispatchFragment;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherInfoPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定老师的界面内的老师类型顾问选择
 */
public class TeacherTypePopup {
    private Context context;

    private GridView typeGrid;
    private LinearLayout bodyLayout;
    private RelativeLayout rootLayout;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;

    private TeacherTypeAdapter typeAdapter;
    private List<TeacherInfoPojo> teachers;
    private View popupView;

    private View anchorView;
    private TextView levelText;
    private TextView priceText;

    public TeacherTypePopup(Context context, List<TeacherInfoPojo> teachers, View anchorView, TextView levelText, TextView priceText) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.teachers = teachers;
        this.anchorView = anchorView;
        this.levelText = levelText;
        this.priceText = priceText;

        // A null list becomes empty, so the adapter always receives a list.
        if(this.teachers==null){
            this.teachers = new ArrayList<>();
        }

        initView();
    }

    private void initView(){
        popupView = inflater.inflate(R.layout.pop_teacher_type, null);

        rootLayout = (RelativeLayout) popupView.findViewById(R.id.pop_teacher_type_layout);

        bodyLayout = (LinearLayout) popupView.findViewById(R.id.pop_teacher_body_layout);

        typeGrid = (GridView) popupView.findViewById(R.id.pop_teacher_types);

        // Preselection comes from the level label's trimmed text.
        typeAdapter = new TeacherTypeAdapter(context, teachers, levelText.getText().toString().trim());
        typeGrid.setAdapter(typeAdapter);

        typeAdapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {
                TeacherInfoPojo teacher = typeAdapter.getTeacherType(position);
                typeAdapter.selectType(teacher);

                levelText.setText(teacher.level);

                // The price label is made visible on every pick.
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(teacher.price);

                // The level type goes both to preferences and to the static tutorType field, so
                // readers of either see the new choice.
                AppPreferences.getInstance().putInt("assign_tutor_type", teacher.level_type).applyChanges();
                WhiteBoardDispatchFragment.tutorType = teacher.level_type;
                dismiss();
            }
        });

        // Built focusable; setFocusable(false) and update() then turn focus off.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.update();

        // Taps on the root, outside the body, close the popup.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Makes the body clickable with no action, so its taps do not fall through to the root's
        // dismiss handler.
        bodyLayout.setOnClickListener(null);
    }

    public void show() {
        // Shown at the bottom of the anchor's window, only when not already showing.
        if (popupWindow != null && !popupWindow.isShowing()){
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }

    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()){
            return true;
        }else {
            return false;
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
}
