package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.Order;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Maps a row col position in a box grid with x,y. Starting 0,0 with a box grid starting with column A1 to H1 and row A1
 * to A12. Creating a Location requires a Row/Col notation or 1-D array index and the size of the Box.
 *
 * @see MutablePair
 */
public class Location extends MutablePair<String, Integer> {

	private static final long serialVersionUID = -5635664475720907560L;

	/**
	 * Rows or columns that are missing render as the string "null".
	 */
	public static ArrayList<String> getLocationsAsStrings(List<Location> locations) {
		ArrayList<String> locationAsStrings = new ArrayList<>();

		for (Location loc : locations) {
			locationAsStrings.add(loc.getAsString());
		}

		return locationAsStrings;
	}

	public static List<Location> getLocations(List<DataRecordMapPair> storables) {
		ArrayList<Location> locations = new ArrayList<>();

		for (DataRecordMapPair storable : storables) {
			locations.add(new Location(storable));
		}

		return locations;
	}

	/**
	 * Set the Row/Col positions for a DataRecord. Has no effect or changes the {@code record} if there are no Row Col
	 * position fields in the DataTypes field map.
	 * 
	 * @param record
	 *            the DataRecord to set the row col positions on.
	 * @param user
	 *            A valid user to interact with local data provider.
	 * @throws RemoteException
	 *             something went wrong on the server side.
	 * @throws ServerException
	 *             the record refused the new positions.
	 */
	public void setLocationOn(DataRecord record, User user) throws RemoteException, ServerException {

		DataRecordMapPair recordPair = new DataRecordMapPair(record, record.getFields(user));
		setLocationOn(recordPair, user);
		record.setFields(recordPair.getChangedFields(), user);
	}

	/**
	 * Sets the location on the DataRecordMapPair. Has no effect or changes to the {@code pair} if there are no Row Col
	 * position fields in the DataTypes field map.
	 * 
	 * @param pair
	 *            the pair to map Row Col positions to.
	 */
	public void setLocationOn(DataRecordMapPair pair, User user) {
		// Both fields must already be present in the pair, so record types without position fields
		// are left unchanged.
		if (pair.getFields().containsKey("RowPosition")
				&& pair.getFields().containsKey("ColPosition")) {
			pair.set("RowPosition", left);
			pair.set("ColPosition", right);
		}
	}

	/**
	 * Set the row and col location on a map of fields, optionally only setting this if the fields already exist.
	 * 
	 * @param fields
	 *            the fields to map this location on to.
	 * @param onlyMapIfFieldsExist
	 *            if true this will only set the row and col positions if both position fields are keys in the
	 *            {@code fields} map. Otherwise this will always set the row and col position fields of this location.
	 */
	public void setLocationOn(Map<String, Object> fields, boolean onlyMapIfFieldsExist) {
		if (onlyMapIfFieldsExist) {
			if (fields.containsKey("RowPosition")
					&& fields.containsKey("ColPosition")) {
				fields.put("RowPosition", left);
				fields.put("ColPosition", right);
			}
		} else {
			fields.put("RowPosition", left);
			fields.put("ColPosition", right);
		}
	}

	/**
	 * Sorts the locations by {@code order}.
	 * 
	 * @param locations
	 *            the locations to sort in place.
	 * @param order
	 *            valid orders are: ANY, COLUMN, ROW
	 */
	public static void sort(List<Location> locations, Order order) {
		// ANY uses the same row-major ordering as ROW.
		switch (order) {
			case ANY:
			case ROW:
				Collections.sort(locations, new RowColComparator());
				break;
			case COLUMN:
				Collections.sort(locations, new ColRowComparator());
				break;
			default:
				// A null order makes the switch throw a NullPointerException before this line is
				// reached.
				throw new IllegalArgumentException(order.stringValue + " not supported by this sort.");
		}
	}

	/**
	 * Creates a Pair with row as an Alpha character A - Z and column as an integer that is displayed if padding is
	 * false.
	 * 
	 * @param currentStorable
	 *            the DataRecord to parse row col positions information from.
	 * @throws RemoteException
	 *             something went wrong on the server side.
	 */
	public Location(DataRecord currentStorable, User user) throws RemoteException {
		// When the record has no row field, the row-col string is null and the location is built
		// with both parts null.
		this(getRowColFromFields(currentStorable.getFields(user)));
	}

	public Location(DataRecordMapPair pair) {
		this(getRowColFromFields(pair.getFields()));
	}

	public Location(Pair<String, Integer> pair) {
		// A row or column that is null is joined as the text "null", which then fails to parse.
		this(pair.getLeft() + "" + pair.getRight());
	}

	/**
	 * Set the list of locations on records. Will set the DataRecord fields RowPosition and ColPosition.
	 * 
	 * @param records
	 *            the list of DataRecords to set locations on.
	 * @param locations
	 *            the list of locations to set on records. Size must be same as records.
	 * @param dataRecordManager
	 *            a data record manager, for tools, this can be easily retrieved by manager.getDataRecordManager on any
	 *            Tool based class.
	 * @param user
	 *            a valid user.
	 * @throws RemoteException
	 *             something went wrong on the server side.
	 * @throws ServerException
	 *             something went wrong on the client or server side.
	 */
	public static void setLocations(List<DataRecord> records, List<Location> locations,
			DataRecordManager dataRecordManager, User user) throws RemoteException, ServerException {
		String rowField = "RowPosition";
		String colField = "ColPosition";
		// Lists of unequal size, or an empty or null records list, are rejected before anything is
		// written.
		if (records == null || records.isEmpty() || records.size() != locations.size()) {
			throw new IllegalArgumentException();
		}

		ArrayList<Map<String, Object>> locationsAsFields = new ArrayList<>();
		for (Location location : locations) {
			Map<String, Object> locationMap = new HashMap<>();
			locationMap.put(rowField, location.getLeft());
			locationMap.put(colField, location.getRight());
			locationsAsFields.add(locationMap);
		}

		// All positions are written in one call, matched to the records by list index.
		dataRecordManager.setFieldsForRecords(records, locationsAsFields, user);
	}

	/**
	 * Creates a Pair with row as an Alpha character A - Z and column as an integer that is displayed if padding is
	 * false.
	 * 
	 *
	 * @param index
	 *            The 1 dimensional array index to create a location from.
	 * @param dimensions
	 *            The dimensions of the box containing the index. Row x Col. [8,12] and order RC A1 is 0, F4 is 63, H12
	 *            is 95. [8,12] and order Column A1 is 0, F4 is 29, H12 is 95. Bad size param results in meaningless
	 *            location.
	 * @param order
	 *            Determines order for how the A, to B, etc. indexing is done and return. Row order determines
	 *            how the rows are filled.
	 */
	public Location(int index, Pair<Integer, Integer> dimensions, Order order) {

		int maxRow = dimensions.getLeft();
		int maxCol = dimensions.getRight();
		int col;
		int row;
		char cRow;

		// For COLUMN order with 8 rows, index 29 gives col 29/8+1 = 4 and row 29%8 = 5, which is
		// F, so F4.
		if (Order.COLUMN.equals(order)) {
			col = index / maxRow + 1;
			row = index % maxRow;
			// 65 is the character 'A', so row 0 maps to A; indexes beyond 26 rows give characters
			// past Z.
			row = 65 + row;
			cRow = (char) row;
			left = "" + cRow;
			right = col;
		} else {
			// For row order with 12 columns, index 63 gives col 63%12+1 = 4 and row 63/12 = 5,
			// which is F, so F4.
			col = index % maxCol + 1;
			row = index / maxCol;
			row = 65 + row;
			cRow = (char) row;
			left = "" + cRow;
			right = col;
		}
	}

	public Location(Map<String, Object> fields) throws RemoteException {
		this(getRowColFromFields(fields));
	}

	/**
	 * Creates a Pair with row as an Alpha character A - Z and column as an integer.
	 * 
	 * @param location
	 *            in row-col form such E1 or E12. Padding a column below 10 with a zero is not required but will be
	 *            handled. Will allow spaces between row and column.
	 * @throws IllegalArgumentException
	 *             if location is not a valid location string.
	 */

	public Location(String location) throws IllegalArgumentException {
		if (location == null) {
			this.left = null;
			this.right = null;
		} else {
			// The whitespace is removed so that "E 12" and "E12" parse the same way.
			String cleaned = location.trim();
			cleaned = cleaned.replaceAll("\\s+", ""); /*
											 * Remove any whitespace.
											 */
			Matcher matcher = this.locationRegex.matcher(cleaned);
			// Only one uppercase letter is accepted, and leading zeros in the column are stripped,
			// so "A01" becomes A1 and "a1" is rejected.
			if (matcher.matches()) {
				this.left = matcher.group(1);
				this.right = Integer.parseInt(matcher.group(2));
			} else {
				throw new IllegalArgumentException(location + " is not a valid Location.");
			}
		}
	}

	/**
	 * Same as {@link #Location(String)} with the row and column joined together.
	 */
	public Location(String row, Integer col) {
		this(row + col);
	}

	/**
	 * Checks if the other Location instance is the same location. Will accept a Pair to compare. Will compare in String
	 * form locations. Will return false if the other object fails creation into a Location.
	 */
	@Override
	public boolean equals(Object other) {
		Location otherLocation = null;

		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		} else if (other instanceof Pair<?, ?>) {
			try {
				@SuppressWarnings("unchecked")
				Pair<String, Integer> otherPair = (Pair<String, Integer>) other;
				// A Pair is compared by its joined row and column text, so an unparsable pair
				// compares unequal instead of throwing.
				otherLocation = new Location(otherPair.getLeft() + "" + otherPair.getRight());
			} catch (IllegalArgumentException iae) {
				return false;
			}
		} else if (other instanceof Location) {
			otherLocation = (Location) other;
		} else if (other instanceof String) {
			// An invalid String compares unequal instead of throwing.
			try {
				otherLocation = new Location((String) other);
			} catch (IllegalArgumentException iae) {
				return false;
			}
		} else {
			try {
				otherLocation = new Location("" + other);
			} catch (Exception iae) {
				return false;
			}
		}

		// Equality is on the unpadded string form, which keeps it consistent with hashCode.
		return this.toString().equals(otherLocation.toString());
	}

	/**
	 * Map a list of storables by location. If there is more than one storable with the same location, the last one in
	 * the list is kept in the map.
	 * 
	 * @param storables
	 *            The list of storables with the positions of their row and col.
	 * @return a map of Location to DataRecordMapPair
	 */
	public static Map<Location, DataRecordMapPair> mapByLocations(List<DataRecordMapPair> storables) {
		Map<Location, DataRecordMapPair> mapByLocations = new HashMap<>();

		for (DataRecordMapPair storable : storables) {
			Location storableLoc = new Location(storable);
			mapByLocations.put(storableLoc, storable);
		}

		return mapByLocations;
	}

	/**
	 * Will get the index used when addressing the location in an array.
	 * 
	 * @param order
	 *            Determines order for how the A, to B, etc. indexing is done and return. Column order determines
	 *            indexes incremented by column; any other order increments by row.
	 * @param plateSize
	 *            The size of the plate the location is on.
	 * @see #getAsIndex(Order, Pair)
	 * @return the index of this location in a 96 or 384 well plate, if plateSize is disallowed, then
	 *         IllegalArgumentException is thrown.
	 * @throws IllegalArgumentException
	 *             illegal disallowed plate size used.
	 */
	public int getAsIndex(Order order, int plateSize) throws IllegalArgumentException {
		// Only 96-well (8 x 12) and 384-well (16 x 24) layouts are accepted.
		if (plateSize != 96 && plateSize != 384) {
			throw new IllegalArgumentException(
					plateSize + " plateSize is not supported in Location.getAsIndex");
		}

		int index, charRow, col, charIntRow;
		int maxRow = 8;
		int maxCol = 12;
		if (plateSize == 384) {
			maxRow = 16;
			maxCol = 24;
		}

		charRow = this.left.charAt(0);
		col = this.right;

		// Subtracting 65 makes row A equal 0, so this assumes one uppercase row letter.
		charIntRow = charRow - 65;

		switch (order) {
			case COLUMN:
				// Column order for 8 rows: F4 gives (4-1)*8+5 = 29.
				index = (col - 1) * maxRow + charIntRow;
				return index;
			default:
				// Row order for 12 columns: F4 gives 5*12+(4-1) = 63, which reverses the index
				// constructor.
				index = charIntRow * maxCol + (col - 1);
				return index;
		}
	}

	/**
	 * Will get the index used when addressing the location in an array.
	 * 
	 * @param order
	 *            Determines order for how the A, to B, etc. indexing is done and return. Column order determines
	 *            indexes incremented by column; any other order increments by row.
	 * @param dimensions
	 *            The dimensions of the plate or box, max row and max col.
	 * @return the index of this location in box with size max row and max col {@code dimensions}.
	 */
	public int getAsIndex(Order order, Pair<Integer, Integer> dimensions) {
		int index, charRow, col, charIntRow;

		int maxRow = dimensions.getLeft();
		int maxCol = dimensions.getRight();

		charRow = this.left.charAt(0);
		col = this.right;

		charIntRow = charRow - 65;

		switch (order) {
			case COLUMN:
				index = (col - 1) * maxRow + charIntRow;
				return index;
			default:
				index = charIntRow * maxCol + (col - 1);
				return index;
		}
	}

	/**
	 * Get this location in String form: Row+Column, e.g. A1. This will not pad this location's columns. If there is a
	 * column value at 1, it will appear as A1.
	 * 
	 * @return the String form of this location.
	 */
	public String getAsString() {
		if (StringUtils.isBlank(this.getLeft()) || this.getRight() == null) {
			return "null";
		}
		return this.getLeft() + "" + this.getRight();
	}

	/**
	 * Will get the location as a String location: Row+0Column if column is less than 10 and {@code padCol} is set.
	 * Otherwise this will act as {@link #getAsString()}.
	 * 
	 * @param padCol
	 *            if the columns should be padded to 2 numbers, e.g. A1 would be A01.
	 * @return the String location.
	 * @see #getAsString()
	 */
	public String getAsString(boolean padCol) {
		if (StringUtils.isBlank(this.getLeft()) || this.getRight() == null) {
			return "null";
		}
		// Only columns below 10 get a leading zero, so A1 becomes A01 while A12 stays A12.
		return this.getLeft() + (this.getRight() < 10 && padCol ? "0" : "") + this.getRight();
	}

	/**
	 * @see #toString()
	 * @return the hash code of the String form of this location, or 0 if the row or column is missing.
	 */
	@Override
	public int hashCode() {
		// Locations with no row or no column all hash to 0, matching their "null" string form.
		if (StringUtils.isBlank(this.getLeft()) || this.getRight() == null) {
			return 0;
		}
		return toString().hashCode();
	}

	/**
	 * Generates a String form of this location: RowCol. e.g. A1. This will not pad the column. A1 will appear as A1
	 * even if A01 is the actual column location.
	 * 
	 * @see #getAsString() getAsString.
	 * @return String form of location.
	 */
	@Override
	public String toString() {
		// A null column becomes "null" here, which is not blank, so only the row test catches a
		// missing part in practice.
		if (StringUtils.isBlank(this.getLeft()) || StringUtils.isBlank("" + this.getRight())) {
			return "null";
		}
		return this.getLeft() + "" + this.getRight();
	}

	/**
	 *
	 * @return The String rowCol represented by the fields, or null if there is no row. The column is only appended if
	 *         the field is not null.
	 * @param fields
	 *            The field map of a DataRecord that has Position fields.
	 */
	private static String getRowColFromFields(Map<String, Object> fields) {
		String temp = null;

		// When more than one row field name is listed, the last non-blank one wins.
		for (String rowName : rowNames) {
			if (StringUtils.isNotBlank((String) fields.get(rowName))) {
				temp = (String) fields.get(rowName);
			}
		}
		// Without a row there is no location, so the column is not read.
		if (temp == null) {
			return null;
		}

		for (String colName : colNames) {
			if (!(fields.get(colName) == null) && StringUtils.isNotBlank("" + fields.get(colName))) {
				// The column is parsed as an integer, so a value such as "03" is appended as 3; a
				// non-numeric value throws NumberFormatException.
				temp += Integer.parseInt("" + fields.get(colName));
			}
		}

		return temp;
	}

	/**
	 * Comparator that sorts by the row letter first, then the column number second.
	 */
	protected static class RowColComparator implements Comparator<Location> {

		@Override
		public int compare(Location o1, Location o2) {
			// Null locations sort after all non-null ones.
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			String rowo1 = o1.getLeft();
			Integer colo1 = o1.getRight();
			// Only the first character of the row is compared, so rows are assumed to be a single
			// letter.
			char charRowo1 = rowo1.charAt(0);
			String rowo2 = o2.getLeft();
			Integer colo2 = o2.getRight();
			char charRowo2 = rowo2.charAt(0);
			if (charRowo1 > charRowo2) {
				return 1;
			} else if (charRowo1 == charRowo2) {
				// Within the same row, the order is by ascending column.
				return colo1 - colo2;
			} else if (charRowo1 < charRowo2) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Comparator that sorts by the column number first, then the row letter second.
	 */
	protected static class ColRowComparator implements Comparator<Location> {

		@Override
		public int compare(Location o1, Location o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			String rowo1 = o1.getLeft();
			Integer colo1 = o1.getRight();
			char charRowo1 = rowo1.charAt(0);
			String rowo2 = o2.getLeft();
			Integer colo2 = o2.getRight();
			char charRowo2 = rowo2.charAt(0);
			if (colo1 > colo2) {
				return 1;
			} else if (colo1.equals(colo2)) {
				// Within the same column, the order is by ascending row letter.
				return charRowo1 - charRowo2;
			} else if (colo1 < colo2) {
				return -1;
			}
			return 0;
		}
	}

	private static final List<String> colNames = Arrays.asList(new String[] { "ColPosition" });
	private static final List<String> rowNames = Arrays.asList(new String[] { "RowPosition" });
	/**
	 * The pattern is per instance rather than static, so it is compiled again for every Location
	 * that is created.
	 */
	private Pattern locationRegex = Pattern.compile("([A-Z])[0]*(\\d+)");
}
