/*
 * Keeps an ordered list of string values, some of which carry display labels looked up by value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappedStringList {
    private List<String> values = new ArrayList<>();
    private Map<String, String> labels = new HashMap<>();

    public void add(String value) {
        values.add(value);
    }

    public void addWithLabel(String value, String label) {
        values.add(value);
        labels.put(value, label);
    }

    public String getValue(int position) {
        return values.get(position);
    }

    public String getLabel(int position) {
        String value = values.get(position);
        // Falls back to the value itself when it has no label; since labels are keyed by value, a
        // repeated value shares the label set last for it.
        return labels.containsKey(value) ? labels.get(value) : value;
    }

    public int size() {
        return values.size();
    }
}
