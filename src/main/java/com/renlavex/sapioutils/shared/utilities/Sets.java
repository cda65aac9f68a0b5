/*
 * Static helpers that build sets from varargs, wrap a set as a FilterableSet, or merge nested
 * lists into one set.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.sapioutils.shared.utilities.filter.FilterableSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Sets {
    /**
     * Duplicate arguments collapse to one element, and the result's iteration order is unrelated
     * to argument order.
     */
    public static <S> Set<S> asHashSet(S... objects) {
        return new HashSet<> (Arrays.asList (objects));
    }

    public static CiSet<String> asCiSet(String... strings) {
        return new CiHashSet (Arrays.asList (strings));
    }

    public static <S> FilterableSet<S> asFilterableSet(Set<S> set) {
        return new FilterableSet<> (set);
    }

    /**
     * Elements repeated within or across sublists appear once, and an empty outer list yields an
     * empty set.
     */
    public static <S> Set<S> flattenToSet(List<List<S>> list) {
        Set<S> set = new HashSet<> ();

        for (List<S> subList : list) {
            set.addAll (subList);
        }

        return set;
    }
}
