/*
 * Holds the dialog messages that the default database instance returns, loaded once at
 * construction and keyed by int. Lookups and removals act only on that map and return null for a
 * key that is not present.
 */
package unnamed;

import java.util.Map;

public class MessageItemStore {
	private Map<Integer, MessageSystem> items;
	
	
	public MessageItemStore() {
		items = loadItems();
	}
	
	private Map<Integer, MessageSystem> loadItems() {
		return AppDatabaseHelper.getDefaultInstance().loadDialogMessages();
	}
	
	public MessageSystem getItem(int index) {
		return items.get(index);
	}
	
	public MessageSystem removeItem(int index) {
		return items.remove(index);
	}
}
