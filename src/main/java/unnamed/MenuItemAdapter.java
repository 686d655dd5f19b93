/*
 * Renders MenuPopup.MenuItem2 entries into list_cell_menu cells through the createView hook of
 * TypedListAdapter. A convertView is reused only when it carries a holder tag; otherwise a new
 * cell is inflated. Each item's id is used as a drawable resource for the icon, and its label
 * fills the text.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class MenuItemAdapter extends TypedListAdapter<MenuPopup.MenuItem2> {

	@Override
	public View createView(int position, View convertView, ViewGroup parent) {
		CellViewHolder holder;
		// A recycled view without a tag has no holder to cast, so it is treated like a missing
		// view and a new cell is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = getInflater(parent.getContext()).inflate(R.layout.list_cell_menu, null);
			holder = new CellViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CellViewHolder) convertView.getTag();
		}
		MenuPopup.MenuItem2 item = items.get(position);
		if (item != null) {
			// A positive id is set as the icon resource; zero or a negative id hides the icon.
			if (item.getId() > 0) {
				holder.iconView.setImageResource(item.getId());
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder.iconView.setVisibility(View.GONE);
			}
			holder.textView.setText(item.getLabel());
		}
		return convertView;
	}

	public class CellViewHolder {
		ImageView iconView;
		TextView textView;

		public CellViewHolder(View view) {
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			textView = (TextView) view.findViewById(R.id.iv_text);
		}
	}
}
