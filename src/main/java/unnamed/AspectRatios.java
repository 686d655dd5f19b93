/*
 * Converts between the edges of a crop window and its width-to-height ratio.
 */
package unnamed;

/**
 * Aspect-ratio sums for the crop windows (width over height).
 */
public class AspectRatios {

    public static float calculateAspectRatio(float left, float top, float right, float bottom) {
        // For left 0, right 400, top 0 and bottom 300 this gives 1.333. Equal top and bottom
        // divide by zero and yield an infinite or NaN float rather than an exception.
        return (right - left) / (bottom - top);
    }

    /** Width of a window between top and bottom at the given ratio. */
    public static float calculateWidth(float top, float bottom, float targetAspectRatio) {
        return (bottom - top) * targetAspectRatio;
    }

    /** Height of a window between left and right at the given ratio. */
    public static float calculateHeight(float left, float right, float targetAspectRatio) {
        return (right - left) / targetAspectRatio;
    }
}
