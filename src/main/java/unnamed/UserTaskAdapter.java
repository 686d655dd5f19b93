/*
 * Shows two task groups in one list: a header, the daily tasks, a second header and then the
 * newbie tasks. A position maps to a task by offsetting past the headers. Each task row gets a
 * background chosen by its place in its group, a progress bar and count, a reward, and a bonus
 * button. Tapping that button starts GetTaskBonusTask and marks the task completed, so a later
 * bind keeps the button disabled. A null group counts as empty, and its header still appears.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

public class UserTaskAdapter extends BaseAdapter {
    private ArrayList<UserTask> dailyTasks;
    private ArrayList<UserTask> newbieTasks;
    private Activity activity;

    public static class ViewHolder {
        TextView titleText;
        ProgressBar progressBar;
        TextView progressText;
        ImageButton aboutButton;
        ImageView background;
        ImageView divider;
        ImageButton bonusButton;
        TextView statusText;
        TextView bonusText;
    }

    public UserTaskAdapter(ArrayList<UserTask> dailyTasks, ArrayList<UserTask> newbieTasks, Activity activity) {
        this.dailyTasks = dailyTasks;
        this.newbieTasks = newbieTasks;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Both headers are always counted; for example, 3 daily and 2 newbie tasks give 7 rows,
        // with headers at 0 and 4.
        return sizeOf(dailyTasks) + sizeOf(newbieTasks) + 2;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed, and every id is 0.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types stop the list from handing a header in as the recycled view for a task
        // row; createTaskView casts the recycled view's tag to a ViewHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Group headers sit at position 0 and right after the daily tasks.
        boolean headerView = (position == 0 || (dailyTasks == null ? position == 1 : position == dailyTasks.size() + 1));
        return (headerView ? 0 : 1);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Header positions are checked in the same way as in getItemViewType, so the view type and
        // the view built always agree.
        if (position == 0) {
            return createHeaderView(position);
        }
        if (dailyTasks == null) {
            if (position == 1) {
                return createHeaderView(position);
            }
        } else if (position == dailyTasks.size() + 1) {
            return createHeaderView(position);
        }

        return createTaskView(view, position);
    }

    private View createHeaderView(int position) {
        // Headers are inflated fresh on each call and never reuse the recycled view.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.item_user_task_type, null);
        TextView typeText = (TextView) headerView.findViewById(R.id.tvItemUserTaskType);
        // Position 0 gets the daily tasks title (日常任务), and the other header position gets the
        // newbie tasks title (新手任务).
        if (position == 0) {
            typeText.setText("日常任务");
        } else {
            typeText.setText("新手任务");
        }
        return headerView;
    }

    private View createTaskView(View view, final int position) {
        ViewHolder holder;
        if (null == view) {
            // Task rows are inflated without a parent and reused through the ViewHolder tag.
            view = LayoutInflater.from(activity).inflate(R.layout.item_user_task, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) view.findViewById(R.id.tvItemUserTaskName);
            holder.aboutButton = (ImageButton) view.findViewById(R.id.imbItemUserTaskAbout);
            holder.progressText = (TextView) view.findViewById(R.id.tvItemUserTaskProgress);
            holder.background = (ImageView) view.findViewById(R.id.ivItemUserTaskBackground);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.pbItemUserTask);
            holder.divider = (ImageView) view.findViewById(R.id.ivItemUserTaskDivider);
            holder.bonusButton = (ImageButton) view.findViewById(R.id.imbItemUserTaskBonus);
            holder.statusText = (TextView) view.findViewById(R.id.tvItemUserTaskStatus);
            holder.bonusText = (TextView) view.findViewById(R.id.tvItemUserTaskBonus);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only reached for task positions, since getView has already returned the headers.
        final UserTask task = getTask(position);

        applyBackground(holder, position);

        bindBonus(holder, task);
        bindProgress(holder, task);
        bindTitle(holder, task);
        bindActionButton(holder, task);

        final ViewHolder taskHolder = holder;
        holder.bonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task starts first, then the task is marked completed and the button disabled
                // with the claiming text. This keeps a second tap from firing while the request
                // runs, and bindBonus keeps that state on a redraw while the status is 2.
                new GetTaskBonusTask(task, taskHolder, view, position, activity).execute();
                task.setCompleted(true);
                taskHolder.bonusButton.setEnabled(false);
                taskHolder.statusText.setText("领取中..");
            }
        });
        return view;
    }

    private void applyBackground(ViewHolder holder, int position) {
        // Checks run from single to top to bottom; with 3 daily tasks, position 1 is top, 2 is
        // body and 3 is bottom.
        if (isSingleTask(position)) {
            holder.background.setBackgroundResource(R.drawable.task_bg);
            holder.divider.setVisibility(View.GONE);
        } else if (isTopOfGroup(position)) {
            holder.background.setBackgroundResource(R.drawable.task_top_bg);
            // The divider shows only on top and body rows, the ones with another row below them in
            // the group.
            holder.divider.setVisibility(View.VISIBLE);
        } else if (isBottomOfGroup(position)) {
            holder.background.setBackgroundResource(R.drawable.task_bottom_bg);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.background.setBackgroundResource(R.drawable.task_body_bg);
            holder.divider.setVisibility(View.VISIBLE);
        }
    }


    private void bindTitle(ViewHolder holder, UserTask task) {
        holder.titleText.setText(task.getTaskName());
        // The reward is followed by 币 (coin).
        holder.bonusText.setText(task.getReward() + "币");
    }

    private void bindActionButton(ViewHolder holder, final UserTask task) {
        boolean inviteTask = false;
        // A task whose name contains 邀请 (invite) gets a share button even without a description.
        if (!TextUtils.isEmpty(task.getTaskName()) && task.getTaskName().contains("邀请")) {
            inviteTask = true;
        }

        if (TextUtils.isEmpty(task.getTaskDescription()) && !inviteTask) {
            // INVISIBLE keeps the button's space in the layout.
            holder.aboutButton.setVisibility(View.INVISIBLE);
        } else {
            holder.aboutButton.setVisibility(View.VISIBLE);
            if (inviteTask) {
                holder.aboutButton.setImageResource(R.drawable.share_in_task);
                holder.aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The summary embeds the INVITE_CODE preference, and an unset code leaves
                        // it empty.
                        ShareInfo info = new ShareInfo.ShareInfoBuilder()
                                .setUrl(activity.getResources().getString(R.string.umeng_share_target_url))
                                .setSummary("太酷了！拍照得答案， 答题帮答疑！注册填我的邀请码  "
                                        + AppPreferences.getInstance().getString("INVITE_CODE", "") + " 送学币！")
                                .setTitle(activity.getResources().getString(R.string.umeng_share_title))
                                .build();
                        ShareManager manager = new ShareManager(activity, info, new ShareManager.ShareListener() {
                            @Override
                            public void onShareSucceeded(int i) {

                            }

                            @Override
                            public void onShareStarted(int i) {

                            }

                            @Override
                            public void onShareCancelled() {

                            }

                            @Override
                            public void onShareFailed() {

                            }
                        });
                        manager.setTitle("邀请好友");
                        manager.setContent("   分享后即生成专属邀请码");
                        manager.show();
                    }
                });
            } else {
                holder.aboutButton.setImageResource(R.drawable.selector_task_about);
                holder.aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Other tasks with a description show it in a message dialog.
                        new PlainMessageDialog(activity).showMessage(task.getTaskDescription());
                    }
                });
            }
        }
    }

    private void bindProgress(ViewHolder holder, UserTask task) {
        // The percentage comes from double division truncated by the int cast, so 2 of 3 gives 66,
        // and more finished than total goes past 100, for example 5 of 3 gives 166.
        holder.progressBar.setProgress((int) (((double) task.getFinishedNum() / (double) task.getSumNum()) * 100));
        // The count shown is capped at the total, so 5 of 3 reads 3/3.
        holder.progressText.setText("" + (task.getFinishedNum() > task.getSumNum() ? task.getSumNum() : task.getFinishedNum()) + "" + "/" + task.getSumNum());
    }

    public static void bindBonus(ViewHolder holder, UserTask task) {
        // Going by the texts set, 1 is not finished, 2 is ready to claim and 3 is claimed. Other
        // values change nothing on the row.
        switch (task.getStatus()) {
            case 1:
                holder.bonusButton.setBackgroundResource(R.drawable.task_bonus_incomplete);
                holder.bonusButton.setEnabled(false);
                holder.bonusText.setTextColor(Color.WHITE);
                holder.statusText.setText("未完成");
                holder.statusText.setTextColor(Color.WHITE);
                break;
            case 2:
                holder.bonusButton.setBackgroundResource(R.drawable.task_bonus_available);
                // completed is set by the bonus tap, so a rebound row in status 2 keeps showing
                // the claiming state.
                if (task.isCompleted()) {
                    holder.bonusButton.setEnabled(false);
                    holder.statusText.setText("领取中..");
                } else {
                    holder.bonusButton.setEnabled(true);
                    holder.statusText.setText("领取");
                }
                holder.bonusText.setTextColor(Color.rgb(254, 237, 76));
                holder.statusText.setTextColor(Color.rgb(254, 237, 76));
                break;
            case 3:
                holder.bonusButton.setBackgroundResource(R.drawable.task_bonus_done);
                holder.bonusButton.setEnabled(false);
                holder.bonusText.setTextColor(Color.rgb(142, 32, 32));
                holder.statusText.setText("已领取");
                holder.statusText.setTextColor(Color.rgb(142, 32, 32));
                break;
        }
    }

    private UserTask getTask(int position) {
        // Positions from sizeOf(dailyTasks) + 2 onward index newbieTasks, and earlier ones index
        // dailyTasks after skipping the first header. With 3 daily tasks, position 5 is newbie
        // index 0 and position 2 is daily index 1. It must not be called for a header position.
        return position >= (sizeOf(dailyTasks) + 2) ? newbieTasks.get(position - (sizeOf(dailyTasks) + 2)) : dailyTasks.get(position - 1);
    }

    private boolean isSingleTask(int position) {
        // A group of one gets the single-row background; that row sits at 1 for daily tasks or at
        // sizeOf(dailyTasks) + 2 for newbie tasks.
        return (dailyTasks != null && dailyTasks.size() == 1 && position == 1)
                || (newbieTasks != null && newbieTasks.size() == 1 && position == (sizeOf(dailyTasks) + 2));
    }

    private boolean isTopOfGroup(int position) {
        return (dailyTasks != null && dailyTasks.size() > 1 && position == 1)
                || (newbieTasks != null && newbieTasks.size() > 1 && position == (sizeOf(dailyTasks) + 2));
    }

    private boolean isBottomOfGroup(int position) {
        // The last daily row is at dailyTasks.size(); the last newbie row is at sizeOf(dailyTasks)
        // + 1 + newbieTasks.size(), for example 6 with 3 daily and 2 newbie tasks.
        return (dailyTasks != null && dailyTasks.size() > 1 && position == dailyTasks.size())
                || (newbieTasks != null && newbieTasks.size() > 1 && position == (sizeOf(dailyTasks) + 2 + newbieTasks.size() - 1));
    }

    private int sizeOf(ArrayList<UserTask> tasks) {
        // Lets counts and offsets treat a null group as empty.
        return tasks == null ? 0 : tasks.size();
    }
}
