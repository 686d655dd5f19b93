/*
 * Looks up drawables, colors, color state lists and dimensions by name in a Skin host's resources,
 * turning each name into an identifier with the host's package name. Every lookup first passes the
 * name through resolveSkinName, so a skin-prefixed name is rewritten to the host's own skin
 * variant. Drawable and color-list lookups fall back from the drawable type to the color type. The
 * color lookup returns -1 and the dimension lookup throws when nothing is found.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * Resource manager
 */

public class ResourceManager {

    private static final String LOG_TAG = "ResourceManager";
    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_COLOR = "color";
    private static final String TYPE_DIMEN = "dimen";

    /**
     * Must be non-null: every lookup dereferences it without a check.
     */
    private Skin host;

    public ResourceManager(Skin host) {
        this.host = host;
    }

    public Skin getHost() {
        return host;
    }

    public Drawable getDrawable2(String resName) {
        Drawable drawable = null;

        if (host.getResources() != null) {
            try {

                resName = resolveSkinName(resName);

                // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
                // NotFoundException, which triggers the color fallback below.
                drawable = host.getResources().getDrawable(
                        host.getResources().getIdentifier(
                                resName, TYPE_DRAWABLE, host.getPackageName()));
            } catch (Resources.NotFoundException e) {
                // if failed to find resource, it may be an color resource
                AppLog.logInfo(LOG_TAG, "getDrawableByName drawable not found in drawable, trying color, res name: " + resName);

                try {
                    // A color entry with the same name is loaded as a drawable; if that also
                    // fails, the method logs and returns null.
                    drawable = host.getResources().getDrawable(
                            host.getResources().getIdentifier(
                                    resName, TYPE_COLOR, host.getPackageName()));
                } catch (Resources.NotFoundException e1) {
                    AppLog.logInfo(LOG_TAG, "getDrawableByName res not found: " + resName);
                }
            }
        }

        return drawable;
    }

    public int getColor2(String resName) {
        // -1 is returned both when there are no Resources and when the color name is not found.
        int colorResId = -1;

        if (host.getResources() != null) {
            try {
                resName = resolveSkinName(resName);
                colorResId = host.getResources().getColor(
                        host.getResources().getIdentifier(
                                resName, TYPE_COLOR, host.getPackageName()));
            } catch (Resources.NotFoundException e) {
                AppLog.logInfo(LOG_TAG, "getColor res not found: " + resName);
            }
        }

        return colorResId;
    }

    public ColorStateList getColorStateList2(String resName) {
        ColorStateList colors = null;

        if (host.getResources() != null) {
            try {

                resName = resolveSkinName(resName);

                // The drawable type is tried first, so an entry of this name in the drawable
                // folder wins over a color entry with the same name.
                colors = host.getResources().getColorStateList(
                        host.getResources().getIdentifier(
                                resName, TYPE_DRAWABLE, host.getPackageName()));
            } catch (Resources.NotFoundException e) {
                AppLog.logInfo(LOG_TAG, "getColorStateList color list not found in drawable, trying color, res name: " + resName);

                try {
                    colors = host.getResources().getColorStateList(
                            host.getResources().getIdentifier(
                                    resName, TYPE_COLOR, host.getPackageName()));
                } catch (Resources.NotFoundException e1) {
                    AppLog.logInfo(LOG_TAG, "getColorStateList res not found: " + resName);
                }
            }
        }

        return colors;
    }

    /**
     * Unlike the other lookups, this one throws instead of returning a default, both when
     * Resources are absent and when getIdentifier yields 0.
     */
    public float getDimension2(String resName) throws Resources.NotFoundException {
        if (host.getResources() == null) {
            throw new Resources.NotFoundException();
        }

        resName = resolveSkinName(resName);

        return host.getResources()
                .getDimension(host.getResources()
                        .getIdentifier(resName, TYPE_DIMEN, host.getPackageName()));
    }

    public void createTypedValue(String resName) {
        TypedValue value = new TypedValue();
    }

    /**
     * Rewrites only when the host name is non-empty and resName starts with the prefix. It drops
     * the 5-character prefix, keeps everything from the next underscore and rebuilds the name
     * around the host name. Example with host name blue: skin_red_bg becomes red_bg, the cut keeps
     * _bg, and the result is skin_blue_bg.
     */
    private String resolveSkinName(String resName) {
        if (!TextUtils.isEmpty(host.getName()) && resName.startsWith(SkinResourceKeys.SKIN_RESOURCE_PREFIX)) {
            String withoutPrefix = resName.substring(5);
            int separatorIndex = withoutPrefix.indexOf("_");
            String subName = withoutPrefix.substring(separatorIndex);
            resName = SkinResourceKeys.SKIN_RESOURCE_PREFIX + host.getName() + subName;
        }
        return resName;
    }
}
