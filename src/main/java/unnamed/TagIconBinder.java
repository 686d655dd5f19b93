/*
 * Static helpers that pick one tag from an array by row position and show its left, mid and right
 * pictures. Each picture's url is read from the tag's extras under that key, and the pictures are
 * loaded through Universal Image Loader.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

/**
 * Shows a user's tag pictures. A user may carry several tags; rows take turns by position
 * (position 0 shows the first tag, position 1 the second, and so on). Each tag has a left, mid
 * and right picture url.
 */
public class TagIconBinder {

    private static User.Tag pick(User.Tag[] tags, int position) {
        if (tags == null || tags.length == 0) {
            return null;
        }
        // Example: with 3 tags, position 4 picks tags[4 % 3] = tags[1], and Math.abs makes -4 pick
        // tags[1] too.
        return tags[Math.abs(position) % tags.length];
    }

    private static void show(ImageView view, User.Tag tag, String key) {
        if (view == null) {
            return;
        }
        String url = tag == null ? null : tag.getExtras().getString(key);
        // A missing tag or an empty url hides the view, so a reused row never shows the previous
        // row's picture for that slot.
        if (TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(url, view);
        }
    }

    public static void bindRightTagIcon(User.Tag[] tags, ImageView view, int position) {
        show(view, pick(tags, position), "right");
    }

    public static void bindTagIcons(User.Tag[] tags, ImageView left, ImageView mid, ImageView right, int position) {
        User.Tag tag = pick(tags, position);
        show(left, tag, "left");
        show(mid, tag, "mid");
        show(right, tag, "right");
    }

    public static void bindTags(User.Tag[] tags, ImageView left, ImageView mid, ImageView right, int position) {
        bindTagIcons(tags, left, mid, right, position);
    }
}
