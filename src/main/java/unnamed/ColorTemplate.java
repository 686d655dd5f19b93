/*
 * Five fully opaque ARGB colours offered to charts as a ready palette.
 */
package unnamed;

/**
 * Ready-made chart colours (MPAndroidChart 1.x ColorTemplate).
 */
public class ColorTemplate {

    public static final int[] COLORS = {
            0xFFC0FF8C, 0xFFFFF78C, 0xFFFFD08C, 0xFF8CEAFF, 0xFFFF8C9D
    };
}
