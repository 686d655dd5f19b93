/*
 * Builds a profile-editing dialog for a host activity and reports the chosen value through
 * OnProfileEditListener. Each show method inflates a layout, then shows the user's current value
 * from UserInfo as a hint or a preselected cell. On OK it validates the input, starts the shared
 * spinner and calls one listener method. The dialog, its spinner view and the three selection
 * indexes are fields shared by every show method, so dismissDialog acts only on the dialog opened
 * last. OK never closes the dialog; it stays open with the spinner turning until dismissDialog
 * runs.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileEditDialog {
    /**
     * Option lists for the grid dialogs. Stored profile strings are matched against these entries,
     * and the selection fields hold an index into them.
     */
    private static final String[] genders = {"男", "女"};
    /**
     * Indexes 0, 1-3 and 4-6 are split across the three grids in showGradeDialog, so reordering
     * this array changes which grid shows each entry.
     */
    private static final String[] grades = {"小学", "七年级", "八年级", "九年级", "高一", "高二", "高三"};
    private static final String[] identities = {"学生", "老师", "家长", "其他"};
    private BackActionBarActivity activity;
    private OnProfileEditListener listener;
    private Dialog dialog;
    private RotateAnimation rotateAnimation;
    private ImageView circleView;
    /**
     * Inclusive bounds on the trimmed name length checked by validateNickname: 1 to 10 characters
     * pass.
     */
    private int minNameLength = 1;
    private int maxNameLength = 10;

    /**
     * -1 means nothing is selected. The grid dialogs preset these from the stored profile and
     * reset them to -1 on dismiss, and the adapters read them directly to decide which cell to
     * highlight.
     */
    private int selectedGender = -1;
    private int selectedGrade = -1;
    private int selectedIdentity = -1;

    /**
     * Birthday being edited, in Calendar form: month is zero-based, so 0 is January. The picker
     * listener updates these fields and the OK handler reads them.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;


    public ProfileEditDialog(BackActionBarActivity activity, OnProfileEditListener listener) {
        this.activity = activity;
        this.listener = listener;

        // One full turn (0 to 359 degrees) around the view's centre every 500 ms, repeated
        // forever. The linear interpolator keeps the speed constant. The animation is built once
        // here, reused by every dialog and stopped only by cancel in dismissDialog.
        rotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    public void showNicknameDialog() {
        showEditTextDialog("修改你喜欢的昵称");
    }

    /**
     * Single text-field dialog whose title is the given text; OK passes a trimmed name of allowed
     * length to onNicknameChanged.
     */
    public void showEditTextDialog(String text) {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_et_btn, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(text);

        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        // The field starts empty and the current name is only a hint, so pressing OK without
        // typing fails validation instead of resubmitting the old name.
        editText.setText("");
        editText.setHint(UserInfo.getInstance().getName());
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateNickname(editText)) {
                    // The spinner starts before the listener call and the dialog stays open;
                    // dismissDialog later stops both.
                    showLoading();
                    if (listener != null) {
                        listener.onNicknameChanged(editText.getText().toString().trim());
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Same flow and length check as the nickname dialog, but the listener receives the text as
     * typed, without trimming.
     */
    public void showRealNameDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_et_btn, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("修改真实姓名");

        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText("");
        editText.setHint(UserInfo.getInstance().getName());
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateNickname(editText)) {
                    showLoading();
                    if (listener != null) {
                        listener.onRealNameChanged(editText.getText().toString());
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Text dialog for the QQ number, with the stored number as hint; OK passes the trimmed digits
     * to onQqChanged.
     */
    public void showQqDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_et_btn, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("修改QQ号码");

        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText("");
        editText.setHint(UserInfo.getInstance().getQQ());
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input only shows a toast and leaves the dialog open for another try.
                if (!isValidQq(editText)) {
                    ToastUtil.showShort("输入的QQ号不正确");
                } else {
                    showLoading();
                    if (listener != null) {
                        listener.onQqChanged(editText.getText().toString().trim());
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Grid of gender options with the stored gender preselected. Tapping a cell only moves the
     * highlight; OK sends the selected label.
     */
    public void showGenderDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_grid_view_gender, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);

        // The loop keeps the last matching index. With no match, selectedGender keeps its earlier
        // value, which is -1 at first and after any dismiss.
        String currentGender = UserInfo.getInstance().getSextual();
        for (int i = 0; i < genders.length; i++) {
            if (TextUtils.equals(currentGender, genders[i])) {
                selectedGender = i;
            }
        }
        GridView gridView = (GridView) view.findViewById(R.id.grid_view);
        final GenderAdapter adapter = new GenderAdapter();
        // Items are added in array order, so a grid position equals the genders[] index.
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < genders.length; i++) {
            items.add(i, genders[i]);
        }
        adapter.setItems(items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to genders[]; notifyDataSetChanged redraws the cells
                // so only the new choice is highlighted.
                selectedGender = position;
                adapter.notifyDataSetChanged();
            }
        });
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK does nothing, not even the missing-choice toast.
                if (listener != null) {
                    if (selectedGender >= 0) {
                        showLoading();
                        listener.onGenderChanged(genders[selectedGender]);
                    } else {
                        ToastUtil.showLong("请选择性别");
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        // The view was inflated without a parent, so its layout params come from setContentView.
        // The 280 dp width therefore has to be set afterwards, and is skipped if no params were
        // assigned.
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().width = ScreenUtils.dpToPx(280, activity);
            view.requestLayout();
        }
        // Clearing the selection on dismiss makes the next showGenderDialog start again from the
        // stored profile value.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedGender = -1;
            }
        });

        dialog.show();
    }

    /**
     * Same pattern as showGenderDialog over identities. It reuses the gender grid layout and
     * changes the title.
     */
    public void showIdentityDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_grid_view_gender, null);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("修改身份");
        circleView = (ImageView) view.findViewById(R.id.iv_circle);

        // The match rules are as for gender: the last match wins, and with no match the index
        // stays at its earlier value.
        String currentIdentity = UserInfo.getInstance().getIdentity();
        for (int i = 0; i < identities.length; i++) {
            if (TextUtils.equals(currentIdentity, identities[i])) {
                selectedIdentity = i;
            }
        }
        GridView gridView = (GridView) view.findViewById(R.id.grid_view);
        final IdentityAdapter adapter = new IdentityAdapter();
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < identities.length; i++) {
            items.add(i, identities[i]);
        }
        adapter.setItems(items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIdentity = position;
                adapter.notifyDataSetChanged();
            }
        });
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (selectedIdentity >= 0) {
                        showLoading();
                        listener.onIdentityChanged(identities[selectedIdentity]);
                    } else {
                        ToastUtil.showLong("请选择身份");
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().width = ScreenUtils.dpToPx(280, activity);
            view.requestLayout();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedIdentity = -1;
            }
        });

        dialog.show();
    }


    /**
     * Grade picker split across three grids that share the single selectedGrade index, so a choice
     * in any grid replaces the previous one.
     */
    public void showGradeDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_grid_view_grade, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);

        String currentGrade = UserInfo.getInstance().getGrade();
        for (int i = 0; i < grades.length; i++) {
            if (TextUtils.equals(currentGrade, grades[i])) {
                selectedGrade = i;
            }
        }
        // The layout supplies separate grids for primary, middle and high grades; each grid gets
        // its own adapter type so it can map its positions back to grades[].
        GridView primaryGridView = (GridView) view.findViewById(R.id.grid_view_primary);
        GridView middleGridView = (GridView) view.findViewById(R.id.grid_view_middle);
        GridView highGridView = (GridView) view.findViewById(R.id.grid_view_high);
        final GradeAdapter primaryAdapter = new GradeAdapter(0);
        final GradeAdapter middleAdapter = new GradeAdapter(1);
        final GradeAdapter highAdapter = new GradeAdapter(2);
        ArrayList<String> primaryItems = new ArrayList<>();
        ArrayList<String> middleItems = new ArrayList<>();
        ArrayList<String> highItems = new ArrayList<>();
        // Primary gets index 0, middle gets 1-3 and high gets 4-6; each grid position plus its
        // offset is the grades[] index.
        for (int i = 0; i < 1; i++) {
            primaryItems.add(i, grades[i]);
        }
        for (int i = 0; i < 3; i++) {
            middleItems.add(i, grades[i + 1]);
        }
        for (int i = 0; i < 3; i++) {
            highItems.add(i, grades[i + 4]);
        }
        primaryAdapter.setItems(primaryItems);
        middleAdapter.setItems(middleItems);
        highAdapter.setItems(highItems);
        primaryGridView.setAdapter(primaryAdapter);
        middleGridView.setAdapter(middleAdapter);
        highGridView.setAdapter(highAdapter);
        primaryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A primary position is already the grades[] index. All three adapters refresh
                // because a choice in one grid must clear the highlight in the other two.
                selectedGrade = position;
                primaryAdapter.notifyDataSetChanged();
                middleAdapter.notifyDataSetChanged();
                highAdapter.notifyDataSetChanged();
            }
        });
        middleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offset 1 turns a middle-grid position back into a grades[] index; e.g. position
                // 2 becomes 3.
                selectedGrade = position + 1;
                primaryAdapter.notifyDataSetChanged();
                middleAdapter.notifyDataSetChanged();
                highAdapter.notifyDataSetChanged();
            }
        });
        highGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offset 4: tapping position 1 sets selectedGrade to 5, which the type 2 adapter
                // highlights as 5 − 4 = 1.
                selectedGrade = position + 4;
                primaryAdapter.notifyDataSetChanged();
                middleAdapter.notifyDataSetChanged();
                highAdapter.notifyDataSetChanged();
            }
        });
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (selectedGrade >= 0) {
                        showLoading();
                        // selectedGrade is always a full grades[] index here, so no offset is
                        // applied.
                        listener.onGradeChanged(grades[selectedGrade]);
                    } else {
                        ToastUtil.showLong("请选择年级");
                    }
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        // As in the other grid dialogs, the 280 dp width can only be applied once setContentView
        // has given the view layout params.
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().width = ScreenUtils.dpToPx(280, activity);
            view.requestLayout();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reset so the next open preselects from the stored grade again.
                selectedGrade = -1;
            }
        });

        dialog.show();
    }

    /**
     * Date-picker dialog that starts on the stored birthday and sends the picked day to
     * onBirthdaySet.
     */
    public void showBirthdayDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_birthday, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("修改生日");

        Date birthday = UserInfo.getInstance().getBirthday();
        // With no stored birthday, the picker opens on 1 January 2000 (month 0 is January in
        // Calendar).
        if (birthday == null) {
            birthYear = 2000;
            birthMonth = 0;
            birthDay = 1;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            birthYear = calendar.get(Calendar.YEAR);
            birthMonth = calendar.get(Calendar.MONTH);
            birthDay = calendar.get(Calendar.DATE);
        }
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.dpChooseBirthday);
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); // Disable Keypad
        // init sets the start date and the listener. Each change overwrites the three fields, so
        // OK sends whatever the picker last showed.
        datePicker.init(birthYear, birthMonth, birthDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                Logger.logDebug("ChangeBirthday", "arg1:" + year + " arg2:" + monthOfYear + " arg3:" + dayOfMonth);
                birthYear = year;
                birthMonth = monthOfYear;
                birthDay = dayOfMonth;
            }
        });
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getInstance starts at the current moment and set replaces only year, month and
                // day, so the Date keeps the time of day at which OK was pressed; e.g. picking
                // 2000, 0, 1 at 14:30 sends 1 Jan 2000 14:30.
                Calendar calendar = Calendar.getInstance();
                calendar.set(birthYear, birthMonth, birthDay);
                showLoading();
                if (listener != null) {
                    listener.onBirthdaySet(calendar.getTime());
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Text dialog whose hint is the invite code already used; OK passes the text to
     * onInviteCodeChanged.
     */
    public void showInviteCodeDialog() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_et_btn, null);
        circleView = (ImageView) view.findViewById(R.id.iv_circle);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText("填写邀请码");

        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText("");
        editText.setHint(UserInfo.getInstance().getUsedInviteCode());
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no validation or trimming, so anything typed, including nothing,
                // reaches the listener.
                showLoading();
                if (listener != null) {
                    listener.onInviteCodeChanged(editText.getText().toString());
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Stops the spinner and closes the current dialog. Each step is skipped when its objects are
     * missing or the dialog is not showing, so a repeat call does nothing.
     */
    public void dismissDialog() {
        if (rotateAnimation != null && circleView != null) {
            // The endless rotation is cancelled before the view is hidden.
            rotateAnimation.cancel();
            circleView.setVisibility(View.GONE);
        }
        if (dialog != null && dialog.isShowing()) {
            // For grid dialogs, dismiss triggers the listener that resets their selection index.
            // Nulling the field afterwards drops the closed dialog.
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows and spins the circle view of the dialog opened last. It does nothing until a show
     * method has set circleView.
     */
    public void showLoading() {
        if (circleView != null && rotateAnimation != null) {
            circleView.setVisibility(View.VISIBLE);
            circleView.startAnimation(rotateAnimation);
        }
    }

    /**
     * Returns true only for trimmed text of 1 to 10 characters and shows a toast for each
     * rejection; e.g. an 11-character name triggers the too-long toast, which quotes
     * maxNameLength.
     */
    private boolean validateNickname(EditText editText) {
        boolean ret = false;
        if (editText.getText() != null) {
            String name = editText.getText().toString().trim();
            if (!name.equals("")) {
                int len = name.length();
                Logger.logDebug("NEW_UESR_NAME", " new name's length:" + len);
                if (len < minNameLength) {
                    ToastUtil.showShort("您输入的长度太短了~");
                } else if (len > maxNameLength) {
                    ToastUtil.showShort("您输入的名字太长了~最多是" + maxNameLength + "个字");
                } else {
                    Logger.logDebug("NEW_UESR_NAME", name);
                    ret = true;
                }
            } else {
                ToastUtil.showShort("输入的名字不能是空的啊");
            }
        } else {
            ToastUtil.showShort("输入的名字不能是空的啊");
        }
        return ret;
    }

    /**
     * Accepts 5 to 11 digits after trimming: "12345" passes, while "1234" and "12a45" fail.
     */
    private boolean isValidQq(EditText editText) {
        String qq = editText.getText().toString().trim();
        if (TextUtils.isEmpty(qq)) {
            return false;
        }
        return qq.matches("\\d{5,11}");
    }

    /**
     * One callback per editable field, each fired from that dialog's OK button. The grid dialogs
     * pass the chosen label from their option array.
     */
    public interface OnProfileEditListener {
        void onNicknameChanged(String nick);

        void onBirthdaySet(Date birthday);

        void onRealNameChanged(String name);

        void onGenderChanged(String gender);

        void onIdentityChanged(String identity);

        void onGradeChanged(String grade);

        void onQqChanged(String qq);

        void onInviteCodeChanged(String inviteCode);
    }

    /**
     * Inner class, so createView can read the outer selectedGender. The cell at that position gets
     * the highlight background and green text; every other cell gets a transparent background and
     * dark text.
     */
    class GenderAdapter extends TypedListAdapter<String> {

        @Override
        protected View createView(int position, View view, ViewGroup parent) {
            GenderViewHolder holder;
            if (view == null) {
                view = getInflater(activity).inflate(R.layout.item_grid_view, null);
                holder = new GenderViewHolder();
                view.setTag(holder);
            } else {
                holder = (GenderViewHolder) view.getTag();
            }
            // The text view is looked up on every bind, whether the cell is new or reused.
            holder.textView = (TextView) view.findViewById(R.id.tvItem);
            holder.textView.setText(getItems().get(position));
            // Both branches set the background and colour because a reused cell would otherwise
            // keep the look of the cell it last showed.
            if (position == selectedGender) {
                holder.textView.setBackgroundResource(R.drawable.shape_gv_bg);
                holder.textView.setTextColor(ResUtils.getColor(R.color.tab_content_green_text));
            } else {
                holder.textView.setBackgroundResource(R.color.transparent);
                holder.textView.setTextColor(Color.parseColor("#2c3544"));
            }
            return view;
        }

        class GenderViewHolder {
            TextView textView;
        }
    }

    /**
     * Same binding as GenderAdapter, with selectedIdentity deciding the highlighted cell.
     */
    class IdentityAdapter extends TypedListAdapter<String> {

        @Override
        protected View createView(int position, View view, ViewGroup parent) {
            IdentityViewHolder holder;
            if (view == null) {
                view = getInflater(activity).inflate(R.layout.item_grid_view, null);
                holder = new IdentityViewHolder();
                view.setTag(holder);
            } else {
                holder = (IdentityViewHolder) view.getTag();
            }
            holder.textView = (TextView) view.findViewById(R.id.tvItem);
            holder.textView.setText(getItems().get(position));
            // Setting the look in both branches clears any highlight left on a reused cell.
            if (position == selectedIdentity) {
                holder.textView.setBackgroundResource(R.drawable.shape_gv_bg);
                holder.textView.setTextColor(ResUtils.getColor(R.color.tab_content_green_text));
            } else {
                holder.textView.setBackgroundResource(R.color.transparent);
                holder.textView.setTextColor(Color.parseColor("#2c3544"));
            }
            return view;
        }

        class IdentityViewHolder {
            TextView textView;
        }
    }

    /**
     * type picks the offset subtracted from selectedGrade before comparing: 0 for primary, 1 for
     * middle and 4 for high, matching the split in showGradeDialog.
     */
    class GradeAdapter extends TypedListAdapter<String> {
        private int type;

        public GradeAdapter(int type) {
            this.type = type;
        }

        @Override
        protected View createView(int position, View view, ViewGroup parent) {
            GradeViewHolder holder;
            if (view == null) {
                view = getInflater(activity).inflate(R.layout.item_grid_view, null);
                holder = new GradeViewHolder();
                view.setTag(holder);
            } else {
                holder = (GradeViewHolder) view.getTag();
            }
            holder.textView = (TextView) view.findViewById(R.id.tvItem);
            holder.textView.setText(getItems().get(position));
            // Any type outside 0-2 leaves the cell's background and text colour unchanged.
            switch (type) {
                case 0:
                    if (position == selectedGrade) {
                        holder.textView.setBackgroundResource(R.drawable.shape_gv_bg);
                        holder.textView.setTextColor(ResUtils.getColor(R.color.tab_content_green_text));
                    } else {
                        holder.textView.setBackgroundResource(R.color.transparent);
                        holder.textView.setTextColor(Color.parseColor("#2C3544"));
                    }
                    break;
                case 1:
                    // With a primary choice (selectedGrade 0), this compares against -1, so no
                    // middle cell lights up.
                    if (position == selectedGrade - 1) {
                        holder.textView.setBackgroundResource(R.drawable.shape_gv_bg);
                        holder.textView.setTextColor(ResUtils.getColor(R.color.tab_content_green_text));
                    } else {
                        holder.textView.setBackgroundResource(R.color.transparent);
                        holder.textView.setTextColor(Color.parseColor("#2C3544"));
                    }
                    break;
                case 2:
                    // For a middle choice such as 2, this compares against -2, so no high cell
                    // lights up.
                    if (position == selectedGrade - 4) {
                        holder.textView.setBackgroundResource(R.drawable.shape_gv_bg);
                        holder.textView.setTextColor(ResUtils.getColor(R.color.tab_content_green_text));
                    } else {
                        holder.textView.setBackgroundResource(R.color.transparent);
                        holder.textView.setTextColor(Color.parseColor("#2C3544"));
                    }
                    break;
            }
            return view;
        }

        class GradeViewHolder {
            TextView textView;
        }
    }
}
