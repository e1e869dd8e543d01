/*
 * Two-level map lookup that falls back on a default value. It wraps the given map without copying,
 * so changes to that map show through.
 */
package torrotro.util;

import java.util.Map;
import java.util.Set;

public class PairMapAdapter<K,V> {
	private final Map<K,Map<K,V>> base;
	private final V defaultValue;
	
	public PairMapAdapter(Map<K,Map<K,V>> aBase, V aDefaultValue) {
		this.base = aBase;
		this.defaultValue = aDefaultValue;
	}
	
	public V get(K k1, K k2) {
		if ( base.containsKey(k1) ) {
			Map<K,V> l1 = base.get(k1);
			// The default is used when either key is missing. A null stored under a present k2 is
			// returned as null.
			return l1.containsKey(k2) ? l1.get(k2): defaultValue;
		}
		return defaultValue;
	}
	
	public Map<K,V> get(K k) {
		// Returns the internal map itself, not a copy
		return base.get(k);
	}
	
	public V getValue(K k1, K k2) {
		return this.get(k1, k2);
	}
	
	public Set<K> keySet() {
		return base.keySet();
	}
}
