/*
 * Wraps a String so that buildCreateSql gives the field a TEXT column instead of VARCHAR.
 */
package unnamed;

/**
 * 针对表中大文本字段的包装类，
 */
public class TextValue {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
