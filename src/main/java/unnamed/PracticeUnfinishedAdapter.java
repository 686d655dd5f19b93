/*
 * Lists the current user's unfinished practices from local storage. Each row shows subject,
 * knowledge point and the question reached, with a swipe-to-delete button and a tap that resumes.
 * Deleting removes the stored record for that record's user and practice id, then reloads all of
 * the signed-in user's records and swaps them in. Resuming parses the stored JSON into the shared
 * PracticeSession, sets its current index to the saved question, and only then launches the
 * practice screen with is_tmp set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeNewActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeDatasPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.widget.SwipeMenuLayout;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;

/**
 * 未完成练习列表
 */
public class PracticeUnfinishedAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<PracticeTmpPojo> items;

    @Override
    public Object getItem(int position) {
        return getTmpPojo(position);
    }

    public PracticeUnfinishedAdapter(Context context, List<PracticeTmpPojo> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public PracticeTmpPojo getTmpPojo(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_practice_record_unfinished, parent, false);
            holder = new ViewHolder();

            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_unfinished_layout);

            holder.pointText = (TextView) convertView.findViewById(R.id.item_point_str);
            holder.descText = (TextView) convertView.findViewById(R.id.item_desc);

            holder.swipeLayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipe_menu_layout);
            holder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PracticeTmpPojo tmp = getTmpPojo(position);
        if (tmp != null) {
            // 未完成
            final String gradeName = PracticeSession.gradeName(tmp.grade);
            final String subject = PracticeSession.subjectName(tmp.subject);
            holder.pointText.setText(subject + "-" + tmp.knowledgeName);
            // lastIndex is 0-based. Example: lastIndex 4 shows 做到第5题.
            holder.descText.setText("做到第" + (tmp.lastIndex + 1) + "题(" + gradeName + ")");

            // Listeners are reset on each bind, so a recycled row acts on the record it now shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.swipeLayout.closeMenu();
                    // Deletion uses the record's own userId, while the reload below uses the
                    // signed-in user's id.
                    LoadingPageDao.getDefaultInstance().deleteWbPractice(tmp.userId, tmp.practiceId);
                    List<PracticeTmpPojo> tmps = LoadingPageDao.getDefaultInstance()
                            .loadWbPractices(UserInfo.getInstance().userID);
                    // The whole list is replaced from storage rather than one row being removed.
                    setItems(tmps);
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 直接开始
                    PracticeTmpPojo tmp = getTmpPojo(position);
                    if (tmp != null) {
                        // 加载持久化数据
                        PracticeDatasPojo datasPojo = JsonHelper
                                .fromJson(tmp.datasJson, PracticeDatasPojo.class);
                        // The session is loaded first and the saved index set after it, and both
                        // happen before the activity starts.
                        PracticeSession.load(datasPojo.datas);

                        // 恢复上次做到的题号
                        PracticeSession.setCurrentIndex(tmp.lastIndex);

                        // 启动练习页
                        Intent intent = new Intent(context, PracticeNewActivity.class);
                        intent.putExtra("grade", tmp.grade);
                        // The subject is sent as its display name, while grade is sent as the
                        // stored number.
                        intent.putExtra("subject", PracticeSession.subjectName(tmp.subject));
                        intent.putExtra("practice_id", tmp.practiceId);
                        intent.putExtra("id_type", tmp.idType);
                        intent.putExtra("knowledge_name", tmp.knowledgeName);
                        // Marks this launch as a resumed practice.
                        intent.putExtra("is_tmp", true);
                        context.startActivity(intent);
                    }
                }
            });
        }

        return convertView;
    }

    public void setItems(List<PracticeTmpPojo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class ViewHolder {

        RelativeLayout layout;

        TextView pointText;
        TextView descText;

        SwipeMenuLayout swipeLayout;
        RelativeLayout deleteButton;

    }
}
