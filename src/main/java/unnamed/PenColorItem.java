/*
 * A plain mutable holder; PenColorAdapter flips selected in place when another colour is tapped.
 */
package unnamed;

/**
 * One pen colour of the class board: its swatch drawable, the colour text sent with lines
 * ("#rrggbb") and whether it is the chosen one.
 */
public class PenColorItem {
    public int drawableId;
    public String color;
    public boolean selected;

    public PenColorItem(int drawableId, String color, boolean selected) {
        this.drawableId = drawableId;
        this.color = color;
        this.selected = selected;
    }
}
