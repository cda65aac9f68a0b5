package com.renlavex.sapioutils.shared.utilities;

import com.google.common.collect.Lists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.collections.CollectionUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class created to be used as a utility for Lists.
 */
public class ListUtils extends CollectionUtils {

	/**
	 * Show a dialog for a user to select a DataRecord from records based on field values on field. Will return the
	 * single record if there is only 1.
	 * 
	 * @param records
	 *            The list of records to show.
	 * @param onField
	 *            The field to do a compare on. Removes duplicate field values.
	 * @param prompt
	 *            The prompt do be displayed to the user.
	 * @param context
	 *            The ManagerContext being used.
	 * @return The picked record, or null if nothing was picked.
	 * @throws RemoteException
	 *             Relays a Remote java exception
	 * @throws ServerException
	 *             Relays a custom server exception.
	 */
	public static DataRecord showDataRecordPickList(
			List<DataRecord> records, String onField, String prompt, ManagerContext context)
			throws RemoteException, ServerException {

		// Every argument, including the client callback, is passed to the null check before the
		// single-record shortcut, so a missing callback is caught even when no dialog would be
		// shown.
		ArgsCheck.isNull(records, onField, context, context.getClientCallback());

		// A single record is returned without showing a dialog, even if its field value is null.
		if (records != null && records.size() == 1) {
			return records.get(0);
		}

		if (onField == null) {
			throw new NullPointerException("showDataRecordPickList onField is null.");
		}
		// Records that share a value on onField collapse to one entry in the map, so only one of
		// them can be picked.
		Map<Object, DataRecordMapPair> fieldValueToPair =
				DataRecordMapPair.toMapFieldAndPair(onField, records, context);

		// Records whose field value is null cannot be offered as a choice, so their entry is
		// dropped.
		fieldValueToPair.remove(null);

		String thePrompt = prompt;
		if (thePrompt == null) {
			thePrompt =	"Select a single record to use.";
		}

		// The keys are copied through a raw Collection, so each field value must be a String (or
		// at least mutually comparable) or the sort below throws ClassCastException.
		List<String> listOptions = new ArrayList<>((Collection) fieldValueToPair.keySet());

		Collections.sort(listOptions);

		// The false argument asks for a single selection; only the first picked entry is used.
		List<Object> picked = context.getClientCallback().showListDialog(
				thePrompt, listOptions, false, context.getUser());

		if (picked == null || picked.isEmpty()) {
			return null;
		}

		// The picked value must be one of the offered keys, since a miss here makes the next line
		// throw a NullPointerException.
		DataRecordMapPair pickedPair = fieldValueToPair.get(picked.get(0));

		return pickedPair.getDataRecord();
	}

	/**
	 * Show a dialog for a user to select DataRecords from records based on field values on onFields. Will return the
	 * single list if there is only 1 record.
	 * 
	 * @param records
	 *            The records to show.
	 * @param onFields
	 *            The fields to join and compare on. Removes duplicate field values.
	 * @param prompt
	 *            The prompt to display the user.
	 * @param context
	 *            The ManagerContext being used.
	 * @return The new List based on the input into the listdialog.
	 * @throws RemoteException
	 *             Relays a Remote java exception
	 * @throws ServerException
	 *             Relays a custom server exception.
	 */
	public static List<DataRecord> showDataRecordSelectionList(
			List<DataRecord> records, ArrayList<String> onFields, String prompt, ManagerContext context)
			throws RemoteException, ServerException {

		// Unlike the single-field overload, this one checks its arguments before the single-record
		// shortcut.
		ArgsCheck.isNull(records, onFields, context, context.getClientCallback());

		if (records != null && records.size() == 1) {
			return new ArrayList<DataRecord>(Arrays.asList(records.get(0)));
		}

		if (onFields == null || onFields.isEmpty()) {
			throw new NullPointerException("showDataRecordPickList onFields is null or empty.");
		}
		List<DataRecordMapPair> recordPairs = DataRecordMapPair.toDataRecordMapPairList(records, context);

		Map<String, DataRecordMapPair> selectionListMap = new HashMap<>();
		for (DataRecordMapPair recordPair : recordPairs) {
			Iterator<String> fieldNameItr = onFields.iterator();
			// Each option label joins the field values in onFields order with " :: ", e.g. fields
			// Name, Id with values "S1", 7 give "S1 :: 7"; a null value appears as "null".
			String entry = "";
			while (fieldNameItr.hasNext()) {
				String fieldName = fieldNameItr.next();
				entry = entry + recordPair.get(fieldName);
				if (fieldNameItr.hasNext()) {
					entry += " :: ";
				}
			}
			// Records with identical labels overwrite each other, so the last such record in the
			// list is the one offered.
			selectionListMap.put(entry, recordPair);
		}

		String thePrompt = prompt;
		if (thePrompt == null) {
			thePrompt =	"Select record(s) to use.";
		}

		List<String> listOptions = new ArrayList<>(selectionListMap.keySet());

		Collections.sort(listOptions);

		List<Object> selected = context.getClientCallback().showListDialog(
				thePrompt, new ArrayList<>(listOptions), true, context.getUser());

		ArrayList<DataRecord> theSelectedOnes = new ArrayList<DataRecord>();
		// A cancelled dialog yields an empty list rather than null.
		if (selected == null) {
			return theSelectedOnes;
		}
		for (Object selection : selected) {
			DataRecordMapPair pair = selectionListMap.get(selection);
			theSelectedOnes.add(pair.getDataRecord());
		}

		return theSelectedOnes;
	}

	/**
	 * Show a dialog for a user to select DataRecords from records based on field values on onField. Will return the
	 * single list if there is only 1 record.
	 * 
	 * @param records
	 *            The records to show.
	 * @param onField
	 *            The field to do a compare on. Removes duplicate field values.
	 * @param prompt
	 *            The prompt to display the user.
	 * @param context
	 *            The ManagerContext being used.
	 * @return The new List based on the input into the listdialog.
	 * @throws RemoteException
	 *             Relays a Remote java exception
	 * @throws ServerException
	 *             Relays a custom server exception.
	 */
	public static List<DataRecord> showDataRecordSelectionList(
			List<DataRecord> records, String onField, String prompt, ManagerContext context)
			throws RemoteException, ServerException {

		// No argument check runs here; a null records or context only fails once it is used below.
		if (records != null && records.size() == 1) {
			return new ArrayList<>(Arrays.asList(records.get(0)));
		}

		if (onField == null) {
			throw new NullPointerException("showDataRecordSelectionList onField is null.");
		}

		// Null field values are kept as a choice here, and the options are shown unsorted, in hash
		// order.
		Map<Object, DataRecordMapPair> fieldValueToPair =
				DataRecordMapPair.toMapFieldAndPair(onField, records, context);

		String thePrompt = prompt;
		if (thePrompt == null) {
			thePrompt =	"Select record(s) to use.";
		}

		List<Object> selected = context.getClientCallback().showListDialog(
				thePrompt, new ArrayList<>(fieldValueToPair.keySet()), true, context.getUser());

		ArrayList<DataRecord> theSelectedOnes = new ArrayList<>();
		if (selected == null) {
			return theSelectedOnes;
		}
		for (Object selection : selected) {
			DataRecordMapPair pair = fieldValueToPair.get(selection);
			theSelectedOnes.add(pair.getDataRecord());
		}

		return theSelectedOnes;
	}

	/**
	 * Expects a collection to have only 1 element in it and returns it. If the list is null, empty, or size > 1 then an
	 * IllegalCollectionException is thrown if throwError is true. If it is false, the first object will be returned if
	 * the collection is not empty, and null if it is null or empty.
	 * 
	 * @param <T>
	 *            any object that you expect Collection to have for elements.
	 * @param collection
	 *            The collection to expect to only have 1 element.
	 * @param throwError
	 *            If true, an exception will be thrown when any error is encountered.
	 *            If false, will attempt to recover by returning the first item in the Collection if there are > 1 and
	 *            null if the collection is null or empty.
	 * @return The first object in collection, or null if the collection is null or empty.
	 * @throws IllegalCollectionException
	 *             If collection is null, empty, or has more than 1 element.
	 */
	public static <T> T getOne(Collection<T> collection, boolean throwError) throws IllegalCollectionException {
		// A null collection and an empty collection are handled the same way.
		if (collection == null) {
			if (throwError) {
				throw new IllegalCollectionException("A collection is null when 1 object from it is required.");
			} else {
				return null;
			}
		}
		Iterator<T> itr = collection.iterator();

		if (!itr.hasNext()) {
			if (throwError) {
				throw new IllegalCollectionException("A collection contains 0 objects when 1 is required.");
			} else {
				return null;
			}
		}

		// The emptiness check above guarantees that itr.next() is safe in both branches below.
		if (collection.size() > 1) {
			if (throwError) {
				throw new IllegalCollectionException(
						"A collection contains " + collection.size() + " objects when 1 is required.");
			} else {
				return itr.next();
			}
		}

		return itr.next();
	}

	/**
	 * Expects a DataRecord collection to have only 1 DataRecord in it and returns it. If the list is null or empty then
	 * an IllegalCollectionException is thrown when throwException is true.
	 * 
	 * @see #getOne(Collection, boolean)
	 * @param dataTypeName
	 *            The DataRecord DataTypeName that should be the default.
	 * @param collection
	 *            The collection to expect to only have 1 DataRecord.
	 * @param throwException
	 *            If true, then an exception is thrown under error conditions.
	 *            If false, the first record will be returned if the collection contains > 1 DataRecords else null is
	 *            returned if the collection contains a null or empty amount of DataRecords.
	 * @return The first DataRecord in collection if there or null if the collection is null or empty.
	 * @throws IllegalCollectionException
	 *             When collection is null, empty or has > 1 DataRecords.
	 * @throws RemoteException
	 *             When a remote error occurs comparing DataRecord Types.
	 */
	public static DataRecord getOne(String dataTypeName,
			Collection<DataRecord> collection,
			boolean throwException)
					throws IllegalCollectionException, RemoteException {
		if (collection == null) {
			if (throwException) {
				throw new IllegalCollectionException(
						"A DataRecord collection is null when 1 object from it is required.");
			} else {
				return null;
			}
		}
		Iterator<DataRecord> itr = collection.iterator();

		if (!itr.hasNext()) {
			if (throwException) {
				throw new IllegalCollectionException(" DataRecord collection(" + dataTypeName
						+ ") contains 0 DataRecords when 1 is required. ");
			} else {
				return null;
			}
		}

		// With more than one record and throwException false, the first record is returned without
		// any type check.
		if (collection.size() > 1) {
			if (throwException) {
				throw new IllegalCollectionException("DataRecord collection(" + dataTypeName + ") contains "
						+ collection.size()
						+ " DataRecords when 1 is required. ");
			}
			// Else return the first record.
			return itr.next();
		}

		DataRecord record = itr.next();

		// The type name match ignores case. A mismatch only throws when throwException is true;
		// otherwise the record is still returned.
		if (!record.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
			if (throwException) {
				throw new IllegalCollectionException("DataRecord (" + record.getDataTypeName()
						+ ") is not the same type as requested(" + dataTypeName + ")");
			}
		}

		return record;
	}

	/**
	 * Flattens lists and removes duplicates. Unlike
	 * {@link #flattenListKeepDuplicates(List)}.
	 *
	 * @param <T>
	 *            the generic type
	 * @param lists
	 *            the lists
	 * @return the list of unique objects of the type of lists. All lists are
	 *         now 1 list with unique objects.
	 * 
	 * @see Sets#flattenToSet(Collection)
	 */
	public static <T> List<T> flattenListRemoveDuplicates(List<List<T>> lists) {
		return new ArrayList<>(Sets.flattenToSet(lists));
	}

	/**
	 * Flattens lists and keeps duplicates. Unlike
	 * {@link #flattenListRemoveDuplicates(List)}.
	 *
	 * @param <T>
	 *            the generic type
	 * @param objectListList
	 *            the list of lists to flatten.
	 * @return the list of objects of the type of lists. All lists are now 1 list
	 *         with no removal of any duplicates.
	 */
	public static <T> List<T> flattenListKeepDuplicates(List<List<T>> objectListList) {
		List<T> objectList = new ArrayList<>();
		for (List<T> objects : objectListList) {
			// Null inner lists are skipped, but the outer list itself must not be null.
			if (objects != null && !objects.isEmpty()) {
				objectList.addAll(objects);
			}
		}
		return objectList;
	}

	/**
	 * Checks whether the "list of lists" is empty. Empty is defined as a list that has no element as not being null.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param listOfLists
	 *            the list of lists
	 * @return boolean indicating if all sub lists are null or do not contain anything that is not null.
	 */
	public static <T> boolean isEmptyListList(Collection<? extends Collection<T>> listOfLists) {

		// A null inner list counts as empty; a null outer collection throws.
		for (Collection<T> list : listOfLists) {
			if (list != null && !list.isEmpty()) {
				for (T element : list) {
					if (element != null) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Returns a copy of list, without any elements being null.
	 * 
	 * @see #removeNullValues(Collection)
	 */
	public static  <T> List<T> removeNullValues(List<T> list) {
		// The cast selects the Collection overload, so the call does not recurse into this method.
		return removeNullValues((Collection<T>) list);
	}

	/**
	 * Returns a copy of list, without any elements being null.
	 * 
	 * @param list
	 *            the list to rid of null values.
	 * @return the new list without null values.
	 */
	public static  <T> List<T> removeNullValues(Collection<T> list) {
		// The list must not be null; the result is sized for the worst case of no nulls.
		List<T> returnList = new ArrayList<>(list.size());

		for (T value : list) {
			if (value != null) {
				returnList.add(value);
			}
		}

		return returnList;
	}

	/**
	 * Removes the duplicates from the collection. Will return a ArrayList for easier access. The order of the
	 * collection is not kept.
	 *
	 * @param <T>
	 *            the generic type
	 * @param collection
	 *            the collection to remove duplicate entries from.
	 * @return the list without duplicates.
	 */
	public static <T> List<T> removeDuplicates(List<T> collection) {
		// HashSet drops the order and keeps a single null if any are present.
		return new ArrayList<>(new HashSet<>(collection));
	}

	/**
	 * Removes the duplicates from the collection. Will return a ArrayList for easier access. The order of the
	 * collection is not kept.
	 *
	 * @param <T>
	 *            the generic type
	 * @param collection
	 *            the collection to remove duplicate entries from.
	 * @return the list without duplicates.
	 */
	public static <T> List<T> removeDuplicates(Collection<T> collection) {
		return new ArrayList<>(new HashSet<>(collection));
	}

	/**
	 * Converts a list of arrays to a list of list.
	 * 
	 * @param listOfArrays
	 *            the list of arrays
	 * @return the list of lists.
	 */
	public static <T> List<List<T>> toListOfLists(List<T[]> listOfArrays) {
		List<List<T>> retLists = new ArrayList<>(listOfArrays.size());

		for (T[] array : listOfArrays) {
			// A null array element in the input list yields a call to Lists.newArrayList with a
			// null array.
			retLists.add(Lists.newArrayList(array));
		}

		return retLists;
	}

	/**
	 * Convenience method that returns the values stored on list of maps at the provided key.
	 * 
	 * @param <K>
	 *            the key type
	 * @param <V>
	 *            the value type.
	 * @param maps
	 *            the map to get the value from.
	 * @param key
	 *            the key at the map to use for getting values.
	 * @return the value list in the order provided by the list of maps.
	 */
	public static <K, V> List<V> getValueList(List<Map<K, V>> maps, K key) {
		// A map without the key contributes null, so the result always has one entry per map.
		ArgsCheck.isNull(maps, key);
		List<V> values = new ArrayList<>(maps.size());

		for (Map<K, V> map : maps) {
			values.add(map.get(key));
		}

		return values;
	}


	/**
	 * Generates a 2D list by wrapping the elements of the 1D list with an array list (of size 1).
	 * 
	 * @param list
	 *            to transform to a 2D list.
	 * @return the 2d list made from the 1d.
	 */
	public static <T> List<List<T>> get2DListFrom1DList(List<T> list) {
		List<List<T>> result = new ArrayList<>(list.size());
		for (T t : list) {
			List<T> innerList = new ArrayList<>();
			innerList.add(t);
			result.add(innerList);
		}
		return result;
	}
}
