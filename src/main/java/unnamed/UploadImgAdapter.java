/*
 * Grid adapter for up to 12 images chosen for upload. Each image is shown as a thumbnail decoded
 * from its local file, with a delete control, and a trailing add cell appears while fewer than 12
 * are present. Tapping the add cell calls the listener, and deleting removes the image from the
 * shared list and refreshes. toJson turns the current images' ids into a JSON array string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.UploadImgPojo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class UploadImgAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Held by reference, not copied, so addImage and deletes change the list the caller passed in.
     */
    private List<UploadImgPojo> images;

    private OnUploadClickListener listener;

    private final int maxCount = 12;

    public UploadImgAdapter(Context context, List<UploadImgPojo> imgs) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        images = imgs;
    }

    public void setListener(OnUploadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Counts one extra cell for the add button while below the cap: 5 images give 6 cells, and
        // 12 give 12. A null list gives 0.
        int count = 0;
        if (images != null) {
            if (images.size() < maxCount) {
                count = images.size() + 1;
            } else {
                count = images.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    /**
     * Returns null for the add cell or any position past the list, and getView then binds nothing
     * for that cell.
     */
    public UploadImgPojo getImage(int position) {
        UploadImgPojo result = null;
        if (images != null && position < images.size()) {
            result = images.get(position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled views keep their holder in the tag, so findViewById runs only when a cell is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_diagnosis, parent, false);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_diagnosis_layout);
            holder.image = (ImageView) convertView.findViewById(R.id.item_diagnosis_img);
            holder.state = (ImageButton) convertView.findViewById(R.id.item_diagnosis_state);
            holder.upload = (ImageView) convertView.findViewById(R.id.item_diagnosis_upload);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The add cell is the position just past the last image, and it exists only below the cap.
        if (position == images.size() && position < maxCount) {
            holder.layout.setVisibility(View.GONE);
            holder.upload.setVisibility(View.VISIBLE);
            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
        } else {
            final UploadImgPojo image = getImage(position);
            if (image != null) {
                holder.layout.setVisibility(View.VISIBLE);
                holder.upload.setVisibility(View.GONE);
                // The image is decoded in full on each bind. A missing file yields null, which
                // clears the image view.
                Bitmap bitmap = decodeBitmap(image.getLocalPath());
                holder.image.setImageBitmap(bitmap);
                holder.state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the object captured for this cell rather than a position, so a
                        // shifted index after other deletes does not matter.
                        images.remove(image);
                        notifyDataSetChanged();
                    }
                });
            }
        }

        return convertView;
    }

    public void addImage(UploadImgPojo img) {
        images.add(img);
        notifyDataSetChanged();
    }

    public void setImages(List<UploadImgPojo> imgs) {
        images = imgs;
        notifyDataSetChanged();
    }

    /**
     * An empty list yields an empty string rather than []. Otherwise ids are quoted and
     * comma-separated, so ids 7 and 9 give ["7","9"].
     */
    public String toJson() {
        String result;
        if (images.size() <= 0) {
            result = "";
        } else {
            StringBuffer buffer = new StringBuffer("[");

            for (int i = 0; i < images.size(); i++) {
                UploadImgPojo item = images.get(i);
                buffer.append("\"").append(item.getImgId()).append("\"");
                if (i != images.size() - 1) {
                    buffer.append(",");
                }
            }

            buffer.append("]");
            result = buffer.toString();
        }

        return result;
    }

    static class ViewHolder {
        RelativeLayout layout;
        ImageView image;
        ImageButton state;
        ImageView upload;
    }

    /**
     * Reads the file through BitmapFactory. A missing path prints the stack trace and returns
     * null.
     */
    private Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public interface OnUploadClickListener {
        void onClick();
    }
}
