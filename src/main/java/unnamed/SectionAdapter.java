/*
 * Lays out clickable sections, each with an icon loaded through BitmapUtil using memory and disk
 * caching and an optional title. Clicking a section packs its post id, web url and share fields
 * into a Bundle. That Bundle goes with the section's content_type to ActivityRouter.startTarget,
 * which chooses what to open. Content type 34 also sets a static field on ChargeActivity before
 * routing.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.Section;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class SectionAdapter extends BaseAdapter {
    private Context context;
    private List<Section> sections;
    DisplayImageOptions imageOptions;
    private LayoutInflater inflater;

    public SectionAdapter(Context context, List<Section> sections) {
        this.context = context;
        this.sections = sections;
        inflater = LayoutInflater.from(context);
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not asked for any rows.
        return sections == null ? 0 : sections.size();
    }

    @Override
    public Object getItem(int i) {
        return getSection(i);
    }

    public Section getSection(int position) {
        // Out-of-range positions return null, and getView then leaves the row unbound.
        return position >= 0 && position < sections.size() ? sections.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        SectionViewHolder holder;

        if (view == null) {
            holder = new SectionViewHolder();
            view = inflater.inflate(R.layout.item_section_layout, null);
            holder.layout = (LinearLayout) view.findViewById(R.id.section_layout);
            holder.iconView = (ImageView) view.findViewById(R.id.section_icon);
            holder.nameView = (TextView) view.findViewById(R.id.section_name);
            view.setTag(holder);
        } else {
            holder = (SectionViewHolder) view.getTag();
        }

        final Section section = getSection(i);
        if (section != null) {
            BitmapUtil.displayImageWithConfig(holder.iconView, section.image_url, imageOptions);
            // A title_display of 1 shows the title, and any other value hides it. The text is set
            // either way.
            holder.nameView.setVisibility(section.title_display == 1 ? View.VISIBLE : View.GONE);
            holder.nameView.setText(section.title);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle sectionData = new Bundle();
                    // POST_ID is added only for positive ids and TARGET_URL only for a non-null
                    // url. Otherwise the key is absent from the Bundle.
                    if (section.post_id > 0) {
                        sectionData.putLong("POST_ID", section.post_id);
                    }
                    if (section.web_url != null) {
                        sectionData.putString("TARGET_URL", section.web_url);
                    }
                    sectionData.putString("SHARE_TITLE", section.share_title);
                    sectionData.putString("SHARE_CONTENT", section.share_content);
                    sectionData.putString("SHARE_TARGET_URL", section.share_url);
                    sectionData.putString("SHARE_IMAGE", section.share_image);
                    // share is an int flag, and only the value 1 makes SHARE_ABLE true.
                    sectionData.putBoolean("SHARE_ABLE", section.share == 1);
                    sectionData.putBoolean("NEED_LOGIN", section.need_login);
                    switch (section.content_type) {
                        case 34:
                            // The static field is written before startTarget runs, so it is
                            // already set when routing happens.
                            ChargeActivity.activeInstances = 14;
                            break;
                        default:
                            break;
                    }
                    ActivityRouter.startTarget(context, section.content_type, sectionData);
                }
            });
        }
        return view;
    }

    /**
     * A null list is accepted, and getCount then reports zero rows.
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    static class SectionViewHolder {
        public LinearLayout layout;
        public ImageView iconView;
        public TextView nameView;
    }
}
