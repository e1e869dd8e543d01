/*
 * Stores each named set as a list sorted by natural order when constructed. keys() returns the
 * names in sorted order as well.
 */
package torrotro.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NamedLists<T extends Comparable<? super T>> {

	private final Map<String, List<T>> data = new HashMap<>();

	public NamedLists(Map<String, Set<T>> src) {
		src.entrySet().forEach(kv -> {
			data.put(kv.getKey(), CollectionHelper.toOrderedList(kv.getValue()));
		});
	}

	public List<T> getList(String listName) {
		// An unknown name gives null.
		return data.get(listName);
	}

	public List<String> keys() {
		return CollectionHelper.toOrderedList(data.keySet());
	}
}
