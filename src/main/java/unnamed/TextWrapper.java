/*
 * Mutable box around one public string, which can be set through either constructor, the setter or
 * the field itself.
 */
package unnamed;

public class TextWrapper {
    public String text;

    public TextWrapper() {
    }

    public TextWrapper(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
