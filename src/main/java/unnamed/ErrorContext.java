/*
 * Groups report values under named sections and creates a section when its first value arrives.
 * Sections and the keys within each keep their insertion order, and a repeated key in a section
 * overwrites the earlier value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra data sent with an error report: values grouped by section, e.g.
 * {database={full disk=pagesize:4096;...}}.
 */
public class ErrorContext {
    private final Map<String, Map<String, Object>> sections = new LinkedHashMap<>();

    public void putValue(String section, String key, Object value) {
        Map<String, Object> values = sections.get(section);
        if (values == null) {
            values = new LinkedHashMap<>();
            sections.put(section, values);
        }
        values.put(key, value);
    }

    @Override
    public String toString() {
        // Prints the nested maps in Map.toString form, in the order the values were first put.
        return sections.toString();
    }
}
