/*
 * Shows a mixed list of CompositionInfo entries, picking a row layout from each entry's runtime
 * class, plus an optional refresh-button row at the end. getItemViewType decides the kind of row,
 * and getView builds or reuses the matching row. Collectable rows wire a star button to
 * requestCollect, which calls the server and flips the item's collectStatus on success. The
 * caller's list is read live, and showRefresh and refreshListener are read at bind time, so
 * changes take effect once the adapter is notified.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

import org.json.JSONObject;

public class MixedListAdapter extends BaseAdapter {

    /**
     * TYPE_NONE covers classes that none of the other three match, and getView has no case for it.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_PAPER = 1;
    private static final int TYPE_TEMPLATE = 2;
    private static final int TYPE_COLLECTABLE = 3;
    private static final int TYPE_REFRESH = 4;

    private Context context;
    private List<CompositionInfo> items;
    /**
     * When true, getCount adds one row at the end, which getView fills with the refresh button.
     */
    private boolean showRefresh = false;
    private View.OnClickListener refreshListener;

    public MixedListAdapter(Context context, List<CompositionInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setShowRefresh(boolean showRefresh) {
        this.showRefresh = showRefresh;
    }

    public void setRefreshListener(View.OnClickListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public int getCount() {
        int count = items.size();
        if (showRefresh) {
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Indexes items directly, so it covers only item positions and not the trailing refresh
        // row.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The refresh row is always the last position; with 3 items and showRefresh set, position
        // 3 is the button and positions 0 to 2 are items.
        if (showRefresh && position == getCount() - 1) {
            return TYPE_REFRESH;
        }
        // Checked in the order paper, template, collectable; an entry of any other class gets
        // TYPE_NONE.
        return items.get(position) instanceof ResearchPaperItem ? TYPE_PAPER :
                items.get(position) instanceof TemplateItem ? TYPE_TEMPLATE :
                        items.get(position) instanceof CollectableItem ? TYPE_COLLECTABLE :
                                TYPE_NONE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getViewTypeCount is not overridden, so BaseAdapter reports one type and the ListView may
        // hand back a row built for any kind. Each case therefore checks the tag's holder class
        // and inflates a new row when it does not match.
        switch (getItemViewType(position)) {
            case TYPE_TEMPLATE: {
                final TemplateItem item = (TemplateItem) items.get(position);
                TemplateHolder holder;
                if (convertView == null || !(convertView.getTag() instanceof TemplateHolder)) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_template_list, null, false);
                    holder = new TemplateHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.item_title);
                    holder.abstractText = (TextView) convertView.findViewById(R.id.item_abstract);
                    convertView.setTag(holder);
                } else {
                    holder = (TemplateHolder) convertView.getTag();
                }
                holder.title.setText(item.title);
                holder.abstractText.setText(item.abstractText);
                break;
            }
            case TYPE_PAPER: {
                final ResearchPaperItem item = (ResearchPaperItem) items.get(position);
                PaperHolder holder;
                if (convertView == null || !(convertView.getTag() instanceof PaperHolder)) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_composition_list, null, false);
                    holder = new PaperHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.item_title);
                    holder.tagLayout = (LinearLayout) convertView.findViewById(R.id.item_tag_layout);
                    holder.abstractText = (TextView) convertView.findViewById(R.id.item_abstract);
                    convertView.setTag(holder);
                } else {
                    holder = (PaperHolder) convertView.getTag();
                }
                holder.title.setText(item.titleCn + " " + item.titleEn);
                holder.abstractText.setText(item.abstractText);
                List<String> tags = item.tags;
                // Old chips are cleared before binding, and the chip row is hidden entirely when
                // the paper has no tags.
                holder.tagLayout.removeAllViews();
                if (tags.isEmpty()) {
                    holder.tagLayout.setVisibility(View.GONE);
                } else {
                    holder.tagLayout.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < tags.size(); i++) {
                    TagView tagView = new TagView(context);
                    tagView.setText(tags.get(i));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Same spacing as CompositionListAdapter: 3dp before the first chip and 7dp
                    // before each later one.
                    if (i == 0) {
                        params.leftMargin = ObtezoUtils.dpToPx(3);
                    } else {
                        params.leftMargin = ObtezoUtils.dpToPx(7);
                    }
                    holder.tagLayout.addView(tagView, params);
                }
                break;
            }
            case TYPE_REFRESH: {
                // The button row is inflated on every bind and never reused; without a
                // refreshListener the button gets no click handler.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_refresh_btn, null);
                Button refreshBtn = (Button) convertView.findViewById(R.id.btn_refresh);
                if (refreshListener != null) {
                    refreshBtn.setOnClickListener(refreshListener);
                }
                break;
            }
            case TYPE_COLLECTABLE: {
                final CollectableItem item = (CollectableItem) items.get(position);
                CollectView collectView;
                if (convertView == null || !(convertView.getTag() instanceof CollectHolder)) {
                    collectView = new CollectView(context);
                    collectView.setTag(collectView);
                    convertView = collectView;
                } else {
                    collectView = (CollectView) convertView.getTag();
                }
                collectView.setEnglish(item.bodyEn);
                collectView.setChinese(item.bodyCn);
                collectView.setCollectState(item.isCollected());
                // Final copy for the click listener, which is set on each bind so it refers to
                // this row's current item.
                final CollectView finalCollectView = collectView;
                collectView.setStarOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Users who are not logged in are sent to RegisterActivity instead of
                        // collecting.
                        if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                            context.startActivity(new Intent(context, RegisterActivity.class));
                        } else {
                            requestCollect(item, finalCollectView);
                        }
                    }
                });
                break;
            }
        }

        return convertView;
    }

    /**
     * 收藏接口
     */
    private void requestCollect(final CollectableItem item, final CollectView collectView) {

        // Sends 2 when the item is already collected and 1 otherwise, along with the item id and
        // the constant 3. On a status-0 reply collectStatus is flipped, so a collected item (1)
        // becomes 0 and shows the cancel toast.
        NetworkManager2.getInstance().collectCompositionEn(
                item.id,
                3,
                item.isCollected() ? 2 : 1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing status reads as 1000 and, like any non-zero status,
                            // changes nothing and shows no toast. A reply without meta, or with
                            // invalid JSON, throws into the catch, which shows the failure toast.
                            int status = json.optJSONObject("meta").optInt("status", 1000);
                            if (status == 0) {
                                item.collectStatus = item.isCollected() ? 0 : 1;
                                collectView.setCollectState(item.isCollected());
                                if (item.isCollected()) {
                                    ToastUtils2.showShort("收藏成功");
                                } else {
                                    ToastUtils2.showShort("取消收藏成功");
                                }
                            }
                        } catch (Exception e) {
                            ToastUtils2.showShort("收藏失败,请检查网络");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showShort("收藏失败,请检查网络");
                    }
                }
        );
    }

    /**
     * Paper and template rows are told apart by their holder's class in getView's tag checks,
     * which keeps a row of one kind from being bound as the other.
     */
    class PaperHolder {
        TextView title;
        LinearLayout tagLayout;
        TextView abstractText;

        private PaperHolder() {}
    }

    class TemplateHolder {
        TextView title;
        TextView abstractText;

        private TemplateHolder() {}
    }

    class CollectHolder {
        CollectView collectView;

        private CollectHolder() {}
    }
}
