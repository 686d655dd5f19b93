/*
 * Shows English word entries either as search results or as search history. In MODE_HISTORY a
 * trailing footer row with a clear layout is added. getCount, getItemViewType and getView work
 * together: in history mode the count is the list size plus one, the last position is typed as the
 * footer, and getView returns the footer layout for it instead of a word row. Declaring two view
 * types keeps the list from passing a footer view in to be reused as a word row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;

import java.util.List;

/**
 * 目前为历史记录和搜索结果的具体项，暂不分开实现
 */
public class SearchHistoryAdapter extends BaseAdapter {
    private final static String TAG = "SearchListAdapter";
    public static final int MODE_SEARCH = 17;
    public static final int MODE_HISTORY = 18;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private Context context;
    private List<EnglishWordEntity> words;
    private int mode;


    public SearchHistoryAdapter(Context context, List<EnglishWordEntity> list, int mode) {
        this.context = context;
        this.words = list;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<EnglishWordEntity> getWords() {
        return words;
    }

    public void setWords(List<EnglishWordEntity> list) {
        this.words = list;
    }

    @Override
    public int getCount() {
        if (mode == MODE_HISTORY) {
            // For example, three words in history mode give a count of 4: positions 0 to 2 are
            // words and position 3 is the footer. An empty history gives 0, so no lone footer
            // appears.
            return words.isEmpty() ? 0 : words.size() + 1;
        }
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        // Valid only for word positions. The history footer position lies past the end of the
        // list.
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position in history mode is a footer. Search mode never produces one.
        if (mode == MODE_HISTORY && position == (getCount() - 1))
            return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_FOOTER){
            // The footer layout is inflated anew on each call, and the recycled view passed in is
            // not reused.
            return getClearFooterView(view);
        }
        return getWordView(position,view);
    }

    private View getWordView(int position, View view) {
        SearchHistoryViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_layout_en_dic_search_history, null);
            viewHolder = new SearchHistoryViewHolder();
            viewHolder.wordView = (TextView) view.findViewById(R.id.search_history_item_tv);
            viewHolder.explainView = (TextView) view.findViewById(R.id.search_history_item_explain);
            viewHolder.timeIcon = (ImageView) view.findViewById(R.id.iv_time);
            view.setTag(viewHolder);
        } else
            viewHolder = (SearchHistoryViewHolder) view.getTag();
        // History mode shows the time icon. Search mode instead gives the word text a 50-pixel
        // left margin through new layout params.
        if (mode == MODE_HISTORY) {
            viewHolder.timeIcon.setVisibility(View.VISIBLE);
        } else {
            //搜索结果模式下给文字加左边距
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(50, 0, 0, 0);
            viewHolder.wordView.setLayoutParams(params);
        }

        EnglishWordEntity entity = words.get(position);
        viewHolder.wordView.setText(entity.getWord());
        viewHolder.explainView.setText(entity.getExplain());
        return view;
    }

    private View getClearFooterView(View view) {
        return LayoutInflater.from(context).inflate(R.layout.item_composition_history_clear, null);
    }

    private View getEmptyView(View view) {
        return LayoutInflater.from(context).inflate(R.layout.item_empty_view_favorite, null);
    }

    class SearchHistoryViewHolder {
        TextView wordView;
        TextView explainView;
        ImageView timeIcon;
    }

    /**
     * Sets the mode and the list together and refreshes once, whereas setMode and setWords alone
     * do not notify the list.
     */
    public void setWordsAndMode(List<EnglishWordEntity> list, int mode) {
        this.mode = mode;
        this.words = list;
        notifyDataSetChanged();
    }
}
