package com.renlavex.sapioutils.shared.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility methods to handle basic operations regarding collections.
 */
public class CollectionUtils {
	
	/**
	 * 
	 * @param collection
	 * @return true if the collection is null, empty, or all of its elements are null
	 */
	public static <T> boolean isBlank(Collection<T> collection) {
		// Non-null elements are only looked for after the null and empty checks.
		if(collection == null) return true;
		if(collection.isEmpty()) return true;
		for(T element:collection) {
			if(element != null) return false;
		}
		return true;
	}

	/**
	 * Removes all null elements from a collection.
	 *
	 * @param records original collection
	 * @param <T>     element type
	 * @return modified original collection
	 */
	public static <T> Collection<T> removeNullValues(Collection<T> records) {
		// The collection must support remove through its iterator; a fixed-size or immutable one
		// throws.
		for(Iterator<T> iter = records.iterator();iter.hasNext();) {
			if(iter.next() == null) {
				iter.remove();
			}
		}
		return records;
	}
	
	/**
	 * Removes all duplicate elements from a collection using a set. Note, the original collection is updated to have the duplicates removed.
	 *
	 * @param records collection that contains duplicates
	 * @param <T>     element type
	 * @return the given collection, which no longer contains duplicates
	 */
	public static <T> Collection<T> removeDuplicates(Collection<T> records) {
		// The collection is emptied and refilled from a HashSet, so the original element order is
		// not kept. It must be mutable.
		Set<T> test = new HashSet<>(records);
		records.clear();
		records.addAll(test);
		return records;
	}
	
	/**
	 * Internal method that pulls elements out of a nested collection
	 */
	private static final <T> void addInnerElements(final Collection<? extends Collection<? extends T>> collections, final Collection<T> out) {
		for(final Collection<? extends T> collection : collections) {
			out.addAll(collection);
		}
	}
	
	/**
	 * Given a nested collection, it will return a list with all of the elements from the various nested collections
	 */
	public static final <T> List<T> flattenCollection(final Collection<? extends Collection<? extends T>> collections) {
		final List<T> retList = new ArrayList<>();
		addInnerElements(collections, retList);
		return retList;
	}
	
	/**
	 * Given a nested collection, it will return a list with all of the elements from the various nested collections,
	 * removing duplicates
	 */
	public static final <T> List<T> flattenCollectionRemoveDuplicates(final Collection<? extends Collection<? extends T>> collections) {
		// A HashSet is used, so the result order is not defined.
		final Set<T> retSet = new HashSet<>();
		addInnerElements(collections, retSet);
		return new ArrayList<>(retSet);
	}
	
	/**
	 * Given a flat Iterable of list elements and a collection of list sizes, will break down the Iterable into a properly sized list, and return a list of that.
	 * For example, elements = [1, 2, 3, 4, 5, 6, 7, 8, 9] and structure = [{}, {1, 2}, {3, 4, 5}, {6, 7}, {8, 9}] would return [[], [1, 2], [3, 4, 5], [6, 7], [8, 9]]
	 */
	public static final <T> List<List<T>> unflattenListList(final Collection<? extends Collection<?>> structure, final Iterable<? extends T> elements) {
		final List<List<T>> retListList = new ArrayList<>(structure.size());
		final Iterator<? extends T> elementItr = elements.iterator();
		for(final Collection<?> innerStructure : structure) {
			final List<T> retList = new ArrayList<>(innerStructure.size());
			retListList.add(retList);
			// Only the size of each inner structure is used, never its contents. If elements runs
			// out, next throws NoSuchElementException, and any extra elements are ignored.
			for(int i = 0; i < innerStructure.size(); i++) {
				retList.add(elementItr.next());
			}
		}
		return retListList;
	}
	
}
