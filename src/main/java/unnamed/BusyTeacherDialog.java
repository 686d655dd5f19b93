/*
 * Shows a modal dialog from the dlg_teachers_busy layout and also restyles the caller's teacher
 * list-item button so it can no longer be tapped. The state value picks one of two looks: state 2
 * keeps the dialog's default content and gives the button the busy style, while any other state
 * gives the button the offline style and changes the dialog's head image and first message and
 * hides the second message. The two clickable views in the dialog only forward taps to the
 * optional listener. Each call passes the dialog along, so the listener decides whether to dismiss
 * it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;

public class  BusyTeacherDialog{

    /**
     * Callbacks for the two actions in the dialog; each receives the dialog so the implementer can
     * dismiss it or keep it open.
     */
    public interface BusyDialogListener{
        void onRecommendClick(AlertDialog dialog,Button recommendButton);
        void onChangeClick(AlertDialog dialog,View changeView);
    }

    public static void showBusyDialog(Context context,int teacherItemState,Teacher teacher,Button teacherItemButton,final BusyDialogListener listener){
        // Nothing is shown and no button is changed unless context, teacher and button are all
        // non-null.
        if (context==null || teacher==null || teacherItemButton==null){
            return;
        }
        //构建dialog
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        //设置要显示的dialog布局
        LayoutInflater inflater =LayoutInflater.from(context);
        // The view is inflated without a parent because the builder owns it through setView.
        View dialogView = inflater.inflate(R.layout.dlg_teachers_busy, null);
        builder.setView(dialogView);
        // The dialog is created before the listeners are attached so that the anonymous click
        // handlers can capture it as a final variable.
        final AlertDialog dialog=builder.create();

        final Button recommendButton=(Button)dialogView.findViewById(R.id.teachers_busy_btn_recommend);
        TextView toast1= (TextView) dialogView.findViewById(R.id.tv_teachers_busy_toast1);
        TextView toast2= (TextView) dialogView.findViewById(R.id.tv_teachers_busy_toast2);
        ImageView headView= (ImageView) dialogView.findViewById(R.id.teachers_busy_iv_head);
        TextView teachersBusyTvChange=(TextView)dialogView.findViewById(R.id.teachers_busy_tv_change);
        // state 2: teacher busy; otherwise offline
        if (teacherItemState== 2){
            // Both branches disable the item button, so it stays disabled even if the dialog is
            // dismissed without any choice.
            teacherItemButton.setEnabled(false);
            teacherItemButton.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
            teacherItemButton.setTextColor(Color.parseColor("#FFFFFF"));
            teacherItemButton.setText(context.getString(R.string.teachers_item_busy));
        }else {
            teacherItemButton.setEnabled(false);
            teacherItemButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
            teacherItemButton.setTextColor(Color.parseColor("#969DA6"));
            teacherItemButton.setText(context.getString(R.string.teachers_item_outline));
            headView.setImageResource(R.drawable.whiteboard_apply_training_teacher_offline);
            toast1.setText(context.getResources().getString(R.string.teacher_toast_teacher_offline));
            toast2.setVisibility(View.GONE);
        }
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the taps then do nothing and the dialog stays open.
                if (listener!=null){
                    listener.onRecommendClick(dialog,recommendButton);
                }
            }
        });
        teachersBusyTvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null){
                    listener.onChangeClick(dialog,v);
                }
            }
        });
        // Shown only after all content and handlers are set, so the first frame already reflects
        // the chosen state.
        dialog.show();
    }
}
