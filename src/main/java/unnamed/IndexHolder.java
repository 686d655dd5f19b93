/*
 * Wraps one mutable int index in a public field.
 */
package unnamed;

public class IndexHolder {
    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
