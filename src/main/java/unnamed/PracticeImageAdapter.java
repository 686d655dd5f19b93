/*
 * Shows one image per item from an array of path strings, reusing rows through a ViewHolder tag. A
 * path naming an existing file is decoded from disk. A path starting with "http" is shown only
 * when the image loader's disk cache already holds a file for it, and then it is loaded
 * synchronously. Any exception while loading is logged, and the row is returned as it stands.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class PracticeImageAdapter extends BaseAdapter {

    private final Context context;
    private static final String LOG_TAG = "PracticeAdapter: *** ";
    private String[] paths;

    public PracticeImageAdapter(Context context, String[] paths) {
        super();
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with parent and false applies the parent's layout params without attaching
            // the view; the list attaches it itself.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.adapter_practice, parent, false);

            holder.imageView = (ImageView) convertView.findViewById(R.id.itemOfPractice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Bitmap bitmap;
        String imagePath = paths[position];

        try {
            // A local file takes priority, so an existing file path never reaches the image
            // loader.
            if (new File(imagePath).exists()) {

                bitmap = BitmapUtil.loadFileBitmapUnsized(imagePath);
                holder.imageView.setImageBitmap(bitmap);
                AppLog.logDebug(LOG_TAG, "From local . " + imagePath);
            } else if (imagePath.startsWith("http")) {
                File pictureFile = BitmapUtil.findDiskCacheFile(imagePath);
                // Remote images missing from the disk cache are not fetched here.
                if (null != pictureFile) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    bitmap = imageLoader.loadImageSync(imagePath);
                    holder.imageView.setImageBitmap(bitmap);
                    AppLog.logDebug(LOG_TAG, "From UIL." + imagePath);
                }
            }


        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, e.toString());
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView imageView;
    }
}
