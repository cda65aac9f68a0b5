/*
 * Orders record pairs by the natural ordering of one named field's value, placing null values
 * after all non-null ones.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;
import java.util.Map;

public class RecMapPairComparator<V extends Comparable<V>> implements Comparator<RecMapPair>
{
    private String fieldName;

    public RecMapPairComparator(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(RecMapPair pair1, RecMapPair pair2)
    {
        Map<String, Object> pair1Fields = pair1.getFields();
        Map<String, Object> pair2Fields = pair2.getFields();
        V value1 = (V)pair1Fields.get(fieldName);
        V value2 = (V)pair2Fields.get(fieldName);
        // Nulls go last: values 5, null and 3 sort as 3, 5, null, and two nulls count as equal.
        if ((value1 == null) && (value2 == null))
        {
            return (0);
        } else if (value1 == null)
        {
            return (1);
        } else if (value2 == null)
        {
            return (-1);
        } else
        {
            // Both values must be mutually comparable here, or compareTo throws at sort time.
            return (value1.compareTo(value2));
        }
    }

    /**
     * Kept private so that every instance is built with a field name.
     */
    private RecMapPairComparator()
    {}

}
