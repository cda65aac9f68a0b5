/*
 * Orders wells row first and then column, using the upper-cased RowPosition text and the integer
 * value of ColPosition; for example A2 comes before B1, and A1 before A2.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;
import java.util.Map;

public class WellRowComparator implements Comparator<RecMapPair> {

	@Override
	public int compare(RecMapPair p1, RecMapPair p2)
	{
		Map<String, Object> o1 = p1.getFields();
		Map<String, Object> o2 = p2.getFields();
		int result = 0;
		String o1R = null;
		String o2R = null;
		// A missing row becomes "ZZZ", which sorts after single-letter rows; upper-casing makes
		// "a" and "A" equal.
		if ((o1R =  (String)o1.get("RowPosition")) == null)
			o1R = "ZZZ";
		else 
			o1R = o1R.toUpperCase();
		
		if ((o2R =  (String)o2.get("RowPosition")) == null)
			o2R = "ZZZ";
		else
			o2R = o2R.toUpperCase();
		
		Integer o1CInt;
		Integer o2CInt;
		String o1C =  String.valueOf(o1.get("ColPosition"));
		if (o1C == null)
			o1C = "999";
		try
		{
			// Text that is not a plain integer, including "null" from a missing field, becomes
			// column 999 and sorts after ordinary columns.
			o1CInt = Integer.parseInt(o1C);
		}
		catch (NumberFormatException nfe)
		{
			o1CInt = 999;
		}
		String o2C =  String.valueOf(o2.get("ColPosition"));
		if (o2C == null)
			o2C = "999";
		try
		{
			o2CInt = Integer.parseInt(o2C);
		}
		catch (NumberFormatException nfe)
		{
			o2CInt = 999;
		}
		result = o1R.compareTo(o2R);
		if (result == 0)
		{
			result = o1CInt.compareTo(o2CInt);
		}
		return result;
	}

}
