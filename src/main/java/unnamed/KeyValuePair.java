/*
 * Stores a key, a value and a timestamp, sorts pairs by key using Chinese-locale collation, and
 * prints a pair as an escaped key joined to the value.
 */
package unnamed;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

public class KeyValuePair implements Comparable{
	private static RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
	private String key;
	private String value;
	
	private long timestamp;

	public KeyValuePair(){
		
	}
	
	public KeyValuePair(String key, String value, long timestamp) {
		super();
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Only the keys are compared; value and timestamp are ignored, so two pairs with the same key
	 * compare as 0.
	 */
	public int compareByKey(KeyValuePair other){
		return collator.compare(this.key, other.key);
	}
	
	@Override
	public int compareTo(Object obj) {
		
		return this.compareByKey((KeyValuePair)obj);
	}
	
	@Override
	public String toString() {
		// Backslashes are escaped first so the escapes added for commas and semicolons are not
		// doubled. For example, key a,b with value 1 prints a\,b,1. The value is not escaped.
		return key.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;") + "," + value;
	}
}
