package com.renlavex.sapioutils.shared.utilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Map method for completing certain operations on Maps of DataRecords; Analogous to Linq
 */
public class Maps {


    /**
     * Transform a collection of values to a Map of K,V pairs where K is instance of <K> and V is one of the values
     * <V>. The supplied MapKeyGen<K,V> determines how the K key is generated; later values replace earlier ones with
     * the same key.
     */
    public static <K,V> Map<K,V> map(MapKeyGen<K,V> someGen, Collection<V> someV) throws MapKeyGen.MapKeyGenException {
        Map<K,V> someMap = new HashMap<>();

        for (V val : someV) {
            // A null key is accepted by HashMap, so every value whose key comes out null collapses
            // into one entry.
            K key = someGen.getKey(val);
            // Duplicate keys overwrite, so the map keeps the last value in iteration order; an
            // empty collection yields an empty map.
            someMap.put(key, val);
        }

        return someMap;
    }


}
