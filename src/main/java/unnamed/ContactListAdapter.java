/*
 * Lists contacts by their key, showing either the phone label or, in check mode, a checkbox whose
 * state is stored in the caller-supplied checkedStates list. An empty contact list still produces
 * one row carrying a no-match message, with the phone label and checkbox hidden. checkedStates is
 * read and written by row position, so it must hold an entry for every contact index.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

public class ContactListAdapter extends BaseAdapter{
    private List<? extends KeyValuePair> contacts;
    private LayoutInflater inflater;
    private boolean checkMode = false;


    /**
     * Owned by the caller and updated in place by CheckChangeListener, so the caller can read the
     * selections from it afterwards.
     */
    private List<Boolean> checkedStates;

    public ContactListAdapter (List<? extends KeyValuePair> contacts, Context context, List<Boolean> checkedStates) {
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
        this.checkedStates = checkedStates;
    }

    /**
     * Takes effect on the next getView pass; this setter does not itself call
     * notifyDataSetChanged.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    @Override
    public int getCount() {
        // Reports one row for an empty list, so the placeholder message has a row to appear in.
        return contacts.size() == 0 ? 1 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.item_contact_list, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvChooseContactName);
            holder.phoneText = (TextView) convertView.findViewById(R.id.btnChooseContactPhoneNumber);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbContactListCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        if (contacts.size() == 0) {
            holder.nameText.setText("没有符合条件的联系人");
            holder.phoneText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            // The listener for this position is attached before setChecked. The change callback
            // fired by setChecked therefore writes to this row's index, not to the index the
            // recycled checkbox was bound to before.
            holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(position));
            KeyValuePair pair = contacts.get(position);
            holder.nameText.setText(pair.getKey());
            holder.checkBox.setChecked(checkedStates.get(position));
            // Check mode swaps the phone label for the checkbox; both visibilities are set every
            // time, so recycled rows never keep the other mode's state.
            if (checkMode) {
                holder.phoneText.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.phoneText.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
    static class ContactViewHolder {
        TextView nameText;
        TextView phoneText;
        CheckBox checkBox;
    }

    class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Fixed when the row is bound; each rebind creates a new listener for the new position.
         */
        private int position;

        public CheckChangeListener(int pos) {
            position = pos;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkedStates.set(position, isChecked);
        }
    }
}
