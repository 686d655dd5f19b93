/*
 * Binds a list of English word entities to rows that show each word and its explanation. Each
 * row's views are cached in a holder kept in the view's tag. Tapping a row opens the dictionary
 * search screen for that row's entity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.EnglishDictionarySearchActivity;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;

import java.util.List;

public class EnglishCollectionAdapter extends BaseAdapter {

    private Context context;

    private List<EnglishWordEntity> words;

    public EnglishCollectionAdapter(Context context, List<EnglishWordEntity> words) {
        this.context = context;
        this.words = words;
    }

    @Override
    public int getCount() {
        // The list must not be null: there is no null check, so a null list throws here.
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView wordView;
        TextView explainView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            // A null root means the layout's own root layout_ attributes are not applied to the
            // row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_english_collection, null);
            viewHolder = new ViewHolder();
            viewHolder.wordView = (TextView)convertView.findViewById(R.id.tv_word);
            viewHolder.explainView = (TextView)convertView.findViewById(R.id.tv_explanation);
            // The holder is stored in the tag so that recycled rows skip findViewById, and the
            // else branch relies on every recycled view having come through here.
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // The entity is final so the click listener can capture it. The listener is replaced on
        // every bind, so a recycled row opens the word it now shows.
        final EnglishWordEntity word = words.get(position);
        viewHolder.wordView.setText(word.getWord());
        viewHolder.explainView.setText(word.getExplain());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The entity is passed as a Parcelable extra under "SEARCH_WORD", which the search
                // screen reads with getParcelableExtra.
                context.startActivity(new Intent(context, EnglishDictionarySearchActivity.class)
                        .putExtra("SEARCH_WORD", word));
            }
        });
        return convertView;
    }
}
