/*
 * Map that can turn a key back into the spelling its caller supplied.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.util.Map;

public interface CiMap<K, V> extends Map<K, V> {
	public K getOriginalCase(K key);
}
