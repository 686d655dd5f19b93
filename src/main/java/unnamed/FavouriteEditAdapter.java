/*
 * Shows a saved collection as an expandable list with three fixed groups: the question part, the
 * answer part and the summary part. Each group row shows an icon, a title, a colour and the part's
 * note, and each child row shows one image of that part. The data is re-read from
 * collectionWrapper.collection on every call, so if a new collection is put on the ref, the next
 * redraw shows it. Child counts feed both the list framework and the flat index passed to the
 * image loader.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;

public class FavouriteEditAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed by group position 0 to 2, in the same order as the switch statements below and as
     * groupIcons.
     */
    private static String[] groupTitles = { "原题", "答案及详解", "题目总结" };
    private static int[] groupIcons = { R.drawable.new_favorite_edit_quetion, R.drawable.new_favorite_edit_answer, R.drawable.new_favorite_edit_final };

    private static int loadingIcon = R.drawable.loading;
    private Context context;
    /**
     * Kept as the wrapper rather than the collection so that each bind reads whatever collection
     * the ref holds at that moment.
     */
    private Collection.CollectionRef collectionWrapper;

    public FavouriteEditAdapter(Context context, Collection.CollectionRef collectionWrapper) {
        this.collectionWrapper = collectionWrapper;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Stays 0 when a part has no image array, or when the position is outside 0 to 2, so such
        // a group has no children.
        int length = 0;
        Collection collection = collectionWrapper.collection;
        UploadableImage[] images = null;
        switch (groupPosition) {
            case 0:
                images = collection.getQuestionPart().getImages();
                break;
            case 1:
                images = collection.getAnswerPart().getImages();
                break;
            case 2:
                images = collection.getSummaryPart().getImages();
                break;
        }
        return images == null ? length : images.length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Collection collection = collectionWrapper.collection;
        // Guards the array lookups into groupIcons and groupTitles below, which have exactly
        // getGroupCount() entries.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return null;
        }
        GroupViewHolder holder = null;
        // Inflates and caches the child views only for a new row; recycled rows reuse the holder
        // stored in the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_show_favourite_edit, null);
            holder = new GroupViewHolder();
            holder.leftTag = (ImageView) convertView.findViewById(R.id.ivItemShowFavoriteLeftTag);
            holder.topLine = (TextView) convertView.findViewById(R.id.tvItemShowFavoriteTopLine);
            holder.tag = (TextView) convertView.findViewById(R.id.tvItemShowFavoriteTag);
            holder.note = (TextView) convertView.findViewById(R.id.tvItemShowFavoriteNote);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Every holder field is reset on each bind, including topLine visibility and text colour,
        // so a recycled row never keeps values from another group.
        holder.leftTag.setImageResource(groupIcons[groupPosition]);
        holder.tag.setText(groupTitles[groupPosition]);
        String note = "";
        switch (groupPosition) {
            case 0:
                note = collection.getQuestionPart().getNote();
                holder.tag.setTextColor(LeshangxueApplication.getGlobalContext().getResources().getColor(R.color.new_favorite_question));
                // The first group hides its top separator line; the other two show it.
                holder.topLine.setVisibility(View.GONE);
                break;
            case 1:
                note = collection.getAnswerPart().getNote();
                holder.tag.setTextColor(LeshangxueApplication.getGlobalContext().getResources().getColor(R.color.new_favorite_answer));
                holder.topLine.setVisibility(View.VISIBLE);
                break;
            case 2:
                note = collection.getSummaryPart().getNote();
                holder.tag.setTextColor(LeshangxueApplication.getGlobalContext().getResources().getColor(R.color.new_favorite_summary));
                holder.topLine.setVisibility(View.VISIBLE);
                break;
        }
        // A null or blank note clears the text but leaves the view visible, so the row keeps its
        // height either way.
        if (note == null || note.trim().equals("")) {
            holder.note.setText("");
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.VISIBLE);
            holder.note.setText(note);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Collection collection = collectionWrapper.collection;
        View view = null;
        ChildViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_new_favorite_image, null);
            holder = new ChildViewHolder();
            holder.deleteButton = (ImageButton) view.findViewById(R.id.ibItemNewFavoriteButton);
            holder.imageView = (ImageView) view.findViewById(R.id.ivItemNewFavoriteImage);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
            view = convertView;
        }

        // INVISIBLE rather than GONE hides the delete button while keeping its space in the
        // layout.
        holder.deleteButton.setVisibility(View.INVISIBLE);
        UploadableImage image = null;
        switch (groupPosition) {
            case 0:
                // childPosition stays in range because the framework only asks for children below
                // getChildrenCount, which reads the same array.
                image = collection.getQuestionPart().getImages()[childPosition];
                break;
            case 1:
                image = collection.getAnswerPart().getImages()[childPosition];
                break;
            case 2:
                image = collection.getSummaryPart().getImages()[childPosition];
                break;
        }
        // The last argument is the image's index across all three groups, not its index inside
        // this group.
        ImageDisplayUtils.showIconUrl(holder.imageView, image.getClientImageName(), image.getUrl(), loadingIcon, getFlatChildPosition(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Adds the child counts of all earlier groups to the child index. Example: 2 question images,
     * 3 answer images and summary child 1 give 2 + 3 + 1 = 6.
     */
    private int getFlatChildPosition(int groupPosition, int childPosition) {
        int flatChildPos = 0;
        for (int i = 0; i < groupPosition; i++) {
            flatChildPos += getChildrenCount(i);
        }
        return flatChildPos + childPosition;
    }

    class GroupViewHolder {
        ImageView leftTag;
        TextView tag;
        TextView note;
        TextView topLine;
    }

    class ChildViewHolder {
        ImageView imageView;
        ImageButton deleteButton;
    }

}
