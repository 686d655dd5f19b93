/*
 * Backs an ExpandableListView for a new notebook entry with the caller's own lists. Each inner
 * list of imageGroups is a group whose pictures are its children, and descriptions holds that
 * group's text at the same index. The lists are not copied, so text typed in a group is written
 * straight back into descriptions, where the caller reads it. The add button asks Callback.canAdd,
 * hands the subclass a target path through onNoteAdded, then opens the picker with request code
 * 10. The hosting Activity must answer that code in onActivityResult and put the picture into
 * imageGroups.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The three parts of a new notebook entry (question, answer, summary) as groups: each group shows
 * its text field and an add-picture button; its children are the pictures added so far. Adding a
 * picture asks the callback first, then opens the album (request code 10) with a fresh target
 * file; tapping a picture tells the callback which one.
 */
public abstract class NewFavoriteAdapter extends BaseExpandableListAdapter {

    public interface Callback {
        boolean canAdd(int position);

        void onChildClick(int groupPosition, int childPosition);
    }

    private static final String[] GROUP_NAMES = {"题目", "答案", "总结"};

    private final Activity activity;
    private final Callback callback;
    /**
     * Must have no more entries than descriptions, since getGroupView reads descriptions at every
     * group index.
     */
    private final List<ArrayList<UploadableImage>> imageGroups;
    private final List<String> descriptions;

    public NewFavoriteAdapter(Activity activity, Callback callback, List<ArrayList<UploadableImage>> imageGroups,
                              List<String> descriptions) {
        this.activity = activity;
        this.callback = callback;
        this.imageGroups = imageGroups;
        this.descriptions = descriptions;
    }

    /** Called with the file the picked picture is to be written to, before the album opens. */
    public abstract void onNoteAdded(String path);

    @Override
    public int getGroupCount() {
        return imageGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return imageGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return descriptions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return imageGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within the group, and hasStableIds is false, so ids do not
        // follow a picture when the list changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh view tree is built on every call and convertView is not reused, so each EditText
        // carries exactly one watcher.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        // Names repeat past the third group: group 3 shows "题目" again instead of going out of
        // range.
        name.setText(GROUP_NAMES[groupPosition % GROUP_NAMES.length]);
        name.setTextColor(Color.parseColor("#333333"));
        layout.addView(name);
        EditText text = new EditText(activity);
        text.setText(descriptions.get(groupPosition));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text is saved at once, so it survives when the list rebuilds this group
                // and the old EditText is dropped.
                descriptions.set(groupPosition, s.toString());
            }
        });
        layout.addView(text);
        Button add = new Button(activity);
        add.setText("添加图片");
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When canAdd is false nothing happens: no path is made and the picker does not
                // open.
                if (callback.canAdd(groupPosition)) {
                    // The external cache dir can be null when shared storage is unavailable; the
                    // internal cache dir is then used.
                    File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
                    // Named like the camera's photos (_sc.jpg), which ProcessPictrueMultiPartActivity loads as local files.
                    onNoteAdded(new File(dir, "note_" + System.currentTimeMillis() + "_sc.jpg").getAbsolutePath());
                    // onNoteAdded has already run at this point, so the subclass knows the target
                    // path before the picker's result comes back.
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10);
                }
            }
        });
        layout.addView(add);
        return layout;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        // 160 dp in pixels: at density 2.0 the height is capped at 320 px, and setAdjustViewBounds
        // keeps the picture's aspect ratio within that cap.
        image.setMaxHeight((int) (160 * activity.getResources().getDisplayMetrics().density));
        UploadableImage item = imageGroups.get(groupPosition).get(childPosition);
        String local = item.getClientImageName();
        if (!TextUtils.isEmpty(local)) {
            BitmapUtil.displayImageCached(image, "file://" + local, false);
        } else {
            BitmapUtil.displayImageCached(image, item.getUrl(), true);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positions are reported; the callback looks the picture up in its own
                // imageGroups.
                callback.onChildClick(groupPosition, childPosition);
            }
        });
        return image;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
