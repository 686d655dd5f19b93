/*
 * An immutable value holding one crop box's id, border colour and four side values, all set in the
 * constructor and only read back.
 */
package unnamed;

/**
 * One crop box: its id, border colour and four sides. Sides given by the screens are fractions of
 * the picture, measured inward from each side (left 0.1 = 10% in from the left); a top of -1 means
 * "no box placed".
 */
public class CropBox {
    private final int id;
    private final int borderColor;
    /**
     * Because sides are inward fractions, a left of 0.1 with a right of 0.1 spans the middle 80%
     * of the width.
     */
    private final float left;
    /**
     * Check this against -1 to tell an unplaced box from a placed one.
     */
    private final float top;
    private final float right;
    private final float bottom;

    public CropBox(int id, int borderColor, float left, float top, float right, float bottom) {
        this.id = id;
        this.borderColor = borderColor;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getId() {
        return id;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
