package unnamed;

/**
 * The app's image helpers under the name some callers use; they are AvatarLoader's and
 * BitmapUtil's.
 */
public class ImageLoaderUtils extends AvatarLoader {
}
