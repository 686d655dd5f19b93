/*
 * Binds each ClassInfo of a live-course list to a reusable row and turns taps on the row's buttons
 * into server calls. The enter button checks isEnterable and then requests the class. Depending on
 * the reply, it opens a kick-out countdown dialog, prompts once for a nickname, opens the live
 * room, or copies the server's class status into the item and redraws the list. The playback
 * button requests the class record and opens playback only for a finished class (status 2) that
 * has records. Of the profile-edit callbacks, only the nickname one does any work: it sends the
 * name to the server and stores it in UserInfo on success.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.LiveEvaluationActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.LiveNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.LivePlayBackActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.LivePlayBack;
import com.obtezo.zuoyeshenqi.afanti.basicclass.LiveTraining;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinTextView;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.Date;

/**
 * The activity serves every row as inflater source, resource lookup and progress-dialog host. A
 * single ProfileEditDialog is shared by all rows and reports back through this adapter's listener
 * methods.
 */
public class LiveCourseAdapter extends TypedListAdapter<ClassInfo> implements ProfileEditDialog.OnProfileEditListener {

    private BackActionBarActivity activity;
    /**
     * Built once with this adapter as its listener, so a nickname entered in it arrives at
     * onNicknameChanged.
     */
    private ProfileEditDialog nicknameEditHelper;

    public LiveCourseAdapter(BackActionBarActivity context) {
        activity = context;
        nicknameEditHelper = new ProfileEditDialog(context, this);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        LiveClassViewHolder holder = null;
        if (null == convertView) {
            convertView = getInflater(activity).inflate(R.layout.item_my_live_class, null);
            holder = new LiveClassViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tvItemLiveCoursesTitle);
            holder.status = (TextView) convertView.findViewById(R.id.tvItemLiveCoursesDuration);
            holder.course = (SkinTextView) convertView.findViewById(R.id.tvItemLiveClassJoin);
            holder.evaluation = (TextView) convertView.findViewById(R.id.tvItemLiveClassComment);
            holder.playback = (TextView) convertView.findViewById(R.id.tvItemLiveClassRecord);
            holder.buttons = (LinearLayout) convertView.findViewById(R.id.llItemLiveClassOptions);
            holder.viewLine = convertView.findViewById(R.id.v_line);
            convertView.setTag(holder);
        } else {
            holder = (LiveClassViewHolder) convertView.getTag();
        }

        // When the item is null, nothing below runs, and a recycled row keeps showing whatever it
        // was last bound to.
        final ClassInfo classInfo = (ClassInfo) getItem(position);

        if (null != classInfo) {
            // When the brief is empty the status text is cleared. Status 1 gets the red live tip,
            // any other status the dark clock.
            if (!TextUtils.isEmpty(classInfo.getClassBrief())) {
                if (classInfo.getClassStatus() == 1) {
                    Drawable icon = activity.getResources().getDrawable(R.drawable.wb_live_tip);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    holder.status.setCompoundDrawables(icon, null, null, null);
                    holder.status.setText(classInfo.getClassBrief());
                    holder.status.setTextColor(activity.getResources().getColor(R.color.live_status_red));
                } else {
                    Drawable icon = activity.getResources().getDrawable(R.drawable.ic_time_dark);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    holder.status.setCompoundDrawables(icon, null, null, null);
                    holder.status.setText(classInfo.getClassBrief());
                    holder.status.setTextColor(activity.getResources().getColor(R.color.live_status_black));
                }
            } else {
                holder.status.setText("");
            }

            holder.time.setText(classInfo.getClassName());

            // This runs after the brief branch, so when the status drawable is set it replaces the
            // tip or clock icon chosen above. The text colour from that branch stays.
            Drawable statusDrawable = activity.getResources().getDrawable(classInfo.getStatusDrawable());
            if (null != statusDrawable) {
                statusDrawable.setBounds(0, 0, statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
                holder.status.setCompoundDrawables(statusDrawable, null, null, null);
            }

            // Finished classes show the button row and hide the enter button with INVISIBLE, which
            // keeps its space. The evaluation link and its divider disappear once commented is 1.
            if (classInfo.isFinished()) {
                holder.buttons.setVisibility(View.VISIBLE);
                holder.course.setVisibility(View.INVISIBLE);
                if (classInfo.getCommented() == 1) {
                    holder.evaluation.setVisibility(View.GONE);
                    holder.viewLine.setVisibility(View.GONE);
                } else {
                    holder.evaluation.setVisibility(View.VISIBLE);
                    holder.viewLine.setVisibility(View.VISIBLE);
                }
            } else {
                holder.buttons.setVisibility(View.INVISIBLE);
                holder.course.setVisibility(View.VISIBLE);
            }
            // The enter button stays clickable when not enterable. Grey text is only a hint, and
            // the click handler checks isEnterable again.
            holder.course.setTextColor(activity.getResources().getColor(classInfo.isEnterable() ? R.color.skin_normal_special_text_color : R.color.text_gray));
            holder.course.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reads the item's current state at tap time. The reply handlers below
                    // may have changed it through setClassStatus.
                    if (classInfo.isEnterable()) {
                        activity.showProgressDialog("正在进入..");
                        FormRequest.Builder builder = new FormRequest.Builder();
                        builder.setUrl(ObtezoUtils.apiHost + "/api/live/v1/merchant/classes/" + classInfo.getClassId());
                        builder.setMethod(Request.Method.GET);
                        builder.setListeners(new NetworkCallbacks.SuccessListener<String>() {
                            @Override
                            public void onSuccess(String response) {
                                // Progress is dismissed before any branch, so the spinner is gone
                                // on every reply path, including the countdown and the nickname
                                // dialog.
                                activity.dismissProgress();
                                ApiResponse meta = PayResponseUtils.parseMeta(response);
                                if (meta == null) {
                                    ToastUtil.showShort("网络错误，请稍后重试");
                                } else {
                                    // The kick status is tested on the meta alone, before the
                                    // whole body is parsed as LiveTrainingResponse.
                                    if (meta.getStatus() == LiveStatusCodes.LIVE_CLASS_KICK_STATUS) {
                                        // the message carries the seconds to wait before entering
                                        int countdownSecond = Integer.valueOf(meta.getMessage());
                                        // For example, a message of "30" calls showCountdown(30),
                                        // which starts a 30000 ms countdown in the dialog.
                                        showCountdown(countdownSecond);
                                    } else {
                                        LiveTrainingResponse resp = new JsonParser().fromJson(response, LiveTrainingResponse.class);
                                        if (resp != null) {
                                            LiveTraining liveTraining = resp.getData();
                                            // Entering the room needs meta status 0, non-null data
                                            // and an item that is still enterable.
                                            if (resp.getMeta().getStatus() == 0 && liveTraining != null && classInfo.isEnterable()) {
                                                //如果正在上课，跳转到上课界面
                                                if (liveTraining.getIsOriginNickname() == 1 && PreferenceStore.getInstance().getBoolean("SP_FIRST_SHOW_LIVE_NICKNAME_DIALOG", true)) {
                                                    // The flag is cleared before the dialog shows, so
                                                    // later taps skip the prompt even if the user
                                                    // cancels it. A tap that shows the prompt does not
                                                    // open the live room.
                                                    PreferenceStore.getInstance().putBoolean("SP_FIRST_SHOW_LIVE_NICKNAME_DIALOG", false).applyChanges();
                                                    nicknameEditHelper.showEditTextDialog("个性的名字，老师容易叫你名字哦");
                                                } else {
                                                    LiveNewActivity.start(activity, liveTraining);
                                                }
                                            } else if (liveTraining != null && classInfo.isEnterable()) {
                                                //更新状态，刷新界面 更新课堂信息
                                                classInfo.setClassStatus(liveTraining.getClassStatus());
                                                // With data but a non-zero meta status, the server's
                                                // class status is copied into the item and the whole
                                                // list is redrawn, so this row's buttons and colours
                                                // follow the new status.
                                                notifyDataSetChanged();
                                                if (liveTraining.getClassStatus() == 2) {
                                                    //已结束
                                                    ToastUtil.showShort("课程已结束，您可以观看课程回放");
                                                }
                                            } else {
                                                ToastUtil.showShort("网络错误，请稍后重试");
                                            }
                                        } else {
                                            ToastUtil.showShort("网络错误，请稍后重试");
                                        }
                                    }
                                }
                            }
                        });
                        builder.setErrorListener(new NetworkCallbacks.ErrorListener() {
                            @Override
                            public void onError(VolleyError error) {
                                ToastUtil.showShort("网络错误，请稍后重试");
                                activity.dismissProgress();
                            }
                        });
                        // The request is queued and runs asynchronously. The progress dialog stays
                        // up until one of the two listeners dismisses it.
                        NetworkManager.getInstance().addRequest(builder.build());
                    } else {
                        // For a class that is not enterable, only a toast is shown and no request
                        // is sent.
                        ToastUtil.showShort("课堂将在上课前30分钟开始");
                    }
                }
            });


            holder.playback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //加载提示
                    activity.showProgressDialog("正在进入..");
                    //调接口
                    FormRequest.Builder builder = new FormRequest.Builder();
                    // This is the same class path with /record appended; class id 42 gives apiHost
                    // + "/api/live/v1/merchant/classes/42/record".
                    builder.setUrl(ObtezoUtils.apiHost + "/api/live/v1/merchant/classes/" + classInfo.getClassId() + "/record");
                    builder.setMethod(Request.Method.GET);
                    builder.setListeners(new NetworkCallbacks.SuccessListener<String>() {
                        @Override
                        public void onSuccess(String response) {
                            activity.dismissProgress();
                            LivePlayBackResponse resp = new JsonParser().fromJson(response, LivePlayBackResponse.class);
                            if (resp != null) {
                                LivePlayBack livePlayBack = resp.getData();
                                // Playback opens only for meta status 0, non-null data, class
                                // status 2 and a non-empty record list. Status 2 with no records
                                // yet shows a toast saying the playback is still being generated.
                                if (resp.getMeta().getStatus() == 0 && livePlayBack != null && livePlayBack.getClassStatus() == 2) {
                                    if (livePlayBack.getRecords() != null && livePlayBack.getRecords().size() > 0) {
                                        LivePlayBackActivity.start(activity, livePlayBack);
                                    } else {
                                        ToastUtil.showShort("课程回放生成中，晚点再来");
                                    }
                                } else if (livePlayBack != null && livePlayBack.getClassStatus() != 2) {
                                    // A status other than 2 is written back to the item and the
                                    // list is redrawn, so the row switches to the layout for that
                                    // status before the toast shows.
                                    classInfo.setClassStatus(livePlayBack.getClassStatus());
                                    //课程未结束
                                    notifyDataSetChanged();
                                    ToastUtil.showShort("网络错误，请稍后重试");
                                } else {
                                    ToastUtil.showShort("网络错误，请稍后重试");
                                }
                            } else {
                                ToastUtil.showShort("网络错误，请稍后重试");
                            }
                        }
                    });
                    builder.setErrorListener(new NetworkCallbacks.ErrorListener() {
                        @Override
                        public void onError(VolleyError error) {
                            ToastUtil.showShort("网络错误，请稍后重试");
                            activity.dismissProgress();
                        }
                    });
                    NetworkManager.getInstance().addRequest(builder.build());
                }
            });
            holder.evaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evaluation sends no request and passes only the class id to the evaluation
                    // screen.
                    LiveEvaluationActivity.start(activity, classInfo.getClassId());
                }
            });
        }
        return convertView;
    }

    /**
     * Converts seconds to milliseconds and drives a KickoutDialog with a CountDownTimer that ticks
     * every 1000 ms. The dialog gets the full time first, the remaining milliseconds on each tick,
     * and 0 at the end. For 5 seconds, totalTime is 5000 and the dialog counts from 5000 down to
     * 0.
     */
    private void showCountdown(long countdownSecond) {
        final long totalTime = countdownSecond * 1000L;
        final KickoutDialog kickoutDialog = new KickoutDialog(activity);
        kickoutDialog.setCountdown(totalTime);
        kickoutDialog.show();
        CountDownTimer countdownTimer = new CountDownTimer(totalTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                kickoutDialog.setCountdown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                kickoutDialog.setCountdown(0);
            }
        };
        countdownTimer.start();
    }

    /**
     * This callback and the other empty profile callbacks below ignore their values. Only a
     * nickname change is acted on.
     */
    @Override
    public void onRealNameChanged(String realName) {

    }

    @Override
    public void onNicknameChanged(String nickname) {
        // Sends the new name to the server. The callback keeps the name so that it is stored
        // locally only after the server's reply.
        NetworkManager2.getInstance().changeUserName(nickname, new NicknameUpdateCallback(nickname));
    }

    @Override
    public void onGradeChanged(String grade) {

    }

    @Override
    public void onQqChanged(String qq) {

    }

    @Override
    public void onInviteCodeChanged(String inviteCode) {

    }

    @Override
    public void onGenderChanged(String gender) {

    }


    @Override
    public void onIdentityChanged(String identity) {

    }

    @Override
    public void onBirthdaySet(Date birthday) {
    }

    /**
     * Holds one row's child views and is stored as the row's tag. The field time shows the class
     * name, and course is the enter button.
     */
    static class LiveClassViewHolder {
        public TextView time;
        public TextView status;
        public LinearLayout buttons;
        public TextView evaluation;
        public TextView playback;
        public SkinTextView course;
        public View viewLine;
    }

    /**
     * Closes the nickname dialog whatever the outcome, then reads the first status in the reply.
     * Status 0 stores the name in UserInfo and confirms; any other status shows the server's first
     * message.
     */
    class NicknameUpdateCallback extends ResponseListener<String> {
        String nickname;

        public NicknameUpdateCallback(String nickname) {
            this.nickname = nickname;
        }

        @Override
        public void onSuccess(String response) {
            if (nicknameEditHelper != null) {
                nicknameEditHelper.dismissDialog();
            }
            int status = PayResponseUtils.getFirstStatus(response);
            if (status == 0) {
                UserInfo.getInstance().setUserName(nickname);
                ToastUtil.showShort("修改成功，在个人中心可再次修改");
            } else {
                // Concatenating with "" turns a null message into the text "null" rather than
                // passing null to the toast.
                ToastUtil.showLong("" + PayResponseUtils.getFirstMsg(response));
            }
        }

        @Override
        public void onError(VolleyError e) {
            if (nicknameEditHelper != null) {
                nicknameEditHelper.dismissDialog();
            }
            ToastUtil.showLong("修改失败");
        }
    }

}
