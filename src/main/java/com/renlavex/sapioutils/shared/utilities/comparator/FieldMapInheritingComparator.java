/*
 * Orders maps by the value each holds under one key, handing both values to the supplied
 * comparator; a missing key reaches that comparator as null, and the cast to CV is unchecked.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import java.util.Comparator;
import java.util.Map;

public class FieldMapInheritingComparator<K,CV> implements Comparator<Map<K,?>>
{
    private final K                key;
    private final Comparator<CV>   inheritedComparator;

    public FieldMapInheritingComparator(final K key, final Comparator<CV> inheritedComparator) {
        this.key = key;
        this.inheritedComparator = inheritedComparator;
    }

    @Override
    public int compare(final Map<K,?> o1, final Map<K,?> o2)
    {
        return inheritedComparator.compare((CV)o1.get(key),(CV) o2.get(key));
    }
}
