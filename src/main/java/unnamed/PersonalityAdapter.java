/*
 * Shows a grouped, settings-style list of PersonalityItem rows, each with optional left and right
 * text and icons. getView styles each row by its place in a group (single group, header, footer or
 * middle) through background drawables and divider visibility. Tapping a row opens
 * BrowserNewActivity with the item's target URL. A null or empty list yields one row that shows
 * only its top divider, and updateItems swaps the list and redraws.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.PersonalityItem;
import com.obtezo.zuoyeshenqi.afanti.view.FixedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class PersonalityAdapter extends BaseAdapter {

    private Context context;
    private List<PersonalityItem> items;
    private LayoutInflater inflater;
    /**
     * Caches in memory and on disk; used for both the left and the right icon.
     */
    private DisplayImageOptions displayOptions;


    @Override public Object getItem(int position) {
        return getPersonalityItem(position);
    }

    public PersonalityAdapter(Context context, List<PersonalityItem> itemList) {
        this.context = context;
        this.items = itemList;
        inflater = LayoutInflater.from(context);
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
    }

    @Override
    public int getCount() {
        // Reports one row for a null or empty list so the divider-only placeholder can be drawn.
        return items == null || items.size() == 0 ? 1 : items.size();
    }

    /**
     * Returns null for positions outside the list and needs a non-null list; getView calls it only
     * after ruling out the null case.
     */
    public PersonalityItem getPersonalityItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder is inflated fresh without a tag, so the tag check below never treats it
		// as a recyclable normal row.
		if(items == null || items.size() == 0){
			convertView = inflater.inflate(R.layout.item_personality, null, false);
			View topDivider = convertView.findViewById(R.id.item_top);
			RelativeLayout itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
			topDivider.setVisibility(View.VISIBLE);
			itemLayout.setVisibility(View.GONE);
            return convertView;
		}
        PersonalityViewHolder holder;
        // Requiring a tag filters out the placeholder view, which the empty branch inflates
        // without one.
        if (convertView == null || convertView.getTag() == null) {
            holder = new PersonalityViewHolder();
            convertView = inflater.inflate(R.layout.item_personality, parent, false);
            holder.topDivider = convertView.findViewById(R.id.item_top);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.ivLeft);
            holder.rightIcon = (FixedImageView) convertView.findViewById(R.id.ivRight);
            holder.rightIcon.setVisibility(View.GONE);
            holder.leftText = (TextView) convertView.findViewById(R.id.tvLeft);
            holder.rightText = (TextView) convertView.findViewById(R.id.tvRight);
            holder.rightText.setVisibility(View.GONE);
            holder.lineDivider = convertView.findViewById(R.id.fl_line);
            holder.redPoint = (ImageView) convertView.findViewById(R.id.ivRedPoint);
            holder.redPoint.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (PersonalityViewHolder) convertView.getTag();
        }

        // Left text may take 45% of the screen width and right text 30%; on a 1080-pixel screen
        // that is 486 and 324 pixels.
        int contentMaxWidth = ScreenUtils.getScreenWidth(context);
        holder.leftText.setMaxWidth((int) (contentMaxWidth * 0.45));
        holder.rightText.setMaxWidth((int) (contentMaxWidth * 0.3));

        final PersonalityItem item = getPersonalityItem(position);
        if (item == null) {
            return convertView;
        }

        // isOnlyGroup is tested first, then isHeader, then isFooter, so an item with several flags
        // takes the first matching style. Each branch sets the background and both dividers
        // because the row may be reused.
        if (item.isOnlyGroup()) {
            holder.itemLayout.setBackgroundResource(R.drawable.skin_normal_background_personality_group);
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.lineDivider.setVisibility(View.GONE);
        } else if (item.isHeader()) {
            holder.itemLayout.setBackgroundResource(R.drawable.personality_top);
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.lineDivider.setVisibility(View.VISIBLE);
        } else if (item.isFooter()) {
            holder.itemLayout.setBackgroundResource(R.drawable.personality_bottom);
            holder.topDivider.setVisibility(View.GONE);
            holder.lineDivider.setVisibility(View.GONE);
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.personality_middle);
            holder.topDivider.setVisibility(View.GONE);
            holder.lineDivider.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(item.getLeftTxt())) {
            holder.leftText.setVisibility(View.VISIBLE);
            holder.leftText.setText(item.getLeftTxt());
        } else {
            holder.leftText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getRightTxt())) {
            holder.rightText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.getRightTxtColor())) {
                // The colour and the text are spliced into a font tag and parsed as HTML, so the
                // text itself is also read as markup.
                holder.rightText.setText(Html.fromHtml("<font color='" + item.getRightTxtColor() + "'>" + item.getRightTxt() + "</font>"));
            } else {
                holder.rightText.setText(item.getRightTxt());
            }
        } else {
            holder.rightText.setVisibility(View.GONE);
        }

		// Icons load through BitmapUtil with the cached options; an empty URL hides the view.
		if(!TextUtils.isEmpty(item.getLeftIcon())){
			BitmapUtil.displayImageWithConfig(holder.leftIcon, item.getLeftIcon(), displayOptions);
			holder.leftIcon.setVisibility(View.VISIBLE);
		}else {
			holder.leftIcon.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(item.getRightIcon())){
			BitmapUtil.displayImageWithConfig(holder.rightIcon, item.getRightIcon(), displayOptions);
			holder.rightIcon.setVisibility(View.VISIBLE);
		}else {
			holder.rightIcon.setVisibility(View.GONE);
		}

        // Each bind replaces the previous listener and captures this row's item; an item without a
        // target does nothing on tap.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
				if(!TextUtils.isEmpty(item.getTarget())){
					Intent intent = new Intent(PersonalityAdapter.this.context, BrowserNewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("TARGET_URL", item.getTarget());
					intent.putExtras(bundle);
					PersonalityAdapter.this.context.startActivity(intent);
				}
            }
        });

        return convertView;
    }

    /**
     * Accepts a null or empty list, which switches the adapter to its single placeholder row.
     */
    public void updateItems(List<PersonalityItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * redPoint is hidden when the row is created and is not changed afterwards in this adapter.
     */
    static class PersonalityViewHolder {
        View topDivider;
        RelativeLayout itemLayout;
        ImageView leftIcon;
        FixedImageView rightIcon;
        TextView leftText;
        TextView rightText;
        View lineDivider;
        ImageView redPoint;
    }
}
