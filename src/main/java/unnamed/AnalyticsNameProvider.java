/*
 * Implemented by screens that supply their own analytics name. The static convert maps one
 * character at a time to a piece of an ASCII event name.
 */
package unnamed;

/**
 * A screen or component that names itself in analytics events.
 */
public interface AnalyticsNameProvider {
    String getAnalyticsName();

    /**
     * One character of an analytics event name: ASCII letters, digits and '_' stay, white space
     * becomes '_', other characters are written as their hex code point, so names stay ASCII.
     */
    static String convert(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
            return String.valueOf(c);
        }
        if (Character.isWhitespace(c)) {
            return "_";
        }
        // ASCII punctuation and control characters fall through to here and are dropped: they
        // return an empty string, not a hex code.
        if (c < 0x80) {
            return "";
        }
        // Characters from 0x80 upward become lowercase hex without padding or separator, so 'é'
        // (0xE9) gives "e9". Pieces therefore differ in length, and adjacent pieces cannot be
        // split apart again.
        return Integer.toHexString(c);
    }
}
