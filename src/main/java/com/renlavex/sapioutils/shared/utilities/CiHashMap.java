/*
 * Stores String keys lowercased and trimmed, so gets, puts and removals match regardless of case
 * or padding; for example, " Name " and "name" hit the same entry. A side map keyed by the
 * normalized form records the caller's spelling, which getOriginalCase returns. Non-String keys
 * pass through unchanged.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.util.HashMap;
import java.util.Map;

public class CiHashMap<V> extends HashMap<String, V> implements CiMap<String, V> {

	/**
	 * Maps each normalized key to the spelling last stored by put or putIfAbsent; remove deletes
	 * from it too.
	 */
	HashMap<String, String> originalCaseMap = new HashMap<String, String>();

	public CiHashMap() {
		super();
	}

	public CiHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public <Y extends V> CiHashMap(Map<String, Y> otherMap) {
		super();
		// Goes through put, so keys differing only in case or padding collapse into one entry, and
		// the later one in iteration order wins.
		this.putAll(otherMap);
	}

	public boolean containsKey(Object key) {
		if (key instanceof String) {
			return this.containsKey(formatKey((String) key));
		} else {
			return super.containsKey(key);
		}
	}

	public V remove(Object key) {
		if (key instanceof String) {
			this.originalCaseMap.remove(formatKey((String) key));
			return super.remove(formatKey((String) key));
		} else {
			this.originalCaseMap.remove(key);
			return super.remove(key);
		}
	}

	public V get(Object key) {
		if (key instanceof String) {
			return super.get(formatKey((String) key));
		} else {
			return super.get(key);
		}
	}

	public V getOrDefault(Object key, V defaultValue) {
		if (key instanceof String) {
			return super.getOrDefault(formatKey((String) key), defaultValue);
		} else {
			return super.getOrDefault(key, defaultValue);
		}
	}

	public V putIfAbsent(String key, V value) {
		String fKey = formatKey(key);
		V old = super.putIfAbsent(fKey, value);
		// Null also comes back when the key held a null value that has now been replaced, so the
		// spelling is recorded then too.
		if (old == null) {
			originalCaseMap.put(fKey, key);
		}
		return old;
	}

	public V put(String key, V value) {
		String fKey = formatKey(key);
		originalCaseMap.put(fKey, key);
		return super.put(fKey, value);
	}

	public void putAll(Map<? extends String, ? extends V> otherMap) {

		for (Entry<? extends String, ? extends V> entry : otherMap.entrySet()) {
			this.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public String getOriginalCase(String formattedCase) {
		return this.originalCaseMap.get(formatKey(formattedCase));
	}

	private boolean containsKey(String key) {
		String fKey = this.formatKey(key);
		return super.containsKey(fKey);
	}

	private String formatKey(String key) {
		if (key != null) {
			return key.toLowerCase().trim();
		} else {
			return key;
		}
	}
}
