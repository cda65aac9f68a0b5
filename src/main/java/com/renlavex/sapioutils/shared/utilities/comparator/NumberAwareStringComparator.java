package com.renlavex.sapioutils.shared.utilities.comparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class NumberAwareStringComparator implements Comparator<String>{
	
	@Override
	public int compare(String o1, String o2) {
		/*Attempt to prevent null pointer exceptions below*/
		String val1 = o1;
		String val2 = o2;
		// Null and empty count as equal and sort before any non-empty string.
		if((val1 == null || val1.isEmpty()) && (val2 == null || val2.isEmpty())) return 0;
		if((val1 != null && !val1.isEmpty()) && (val2 == null || val2.isEmpty())) return 1;
		if((val1 == null || val1.isEmpty()) && (val2 != null && !val2.isEmpty())) return -1;

		/*Remove zero padding on strings*/
		val1 = trimZeros(val1).toUpperCase();
		val2 = trimZeros(val2).toUpperCase();
		
		/*Go through strings and break them down into a list of sub strings so that 1 doesn't get compared to 2 and 10 doesnt get compared to 2*/
		List<String> values = Arrays.asList(val1,val2);
		List<String> valList1 = new ArrayList<>();
		List<String> valList2 = new ArrayList<>();
		List<List<String>> valueLists = Arrays.asList(valList1,valList2);
		for(int i = 0; i < 2; i++) {
			String val = values.get(i);
			String subVal = ""; 
			List<String> valList = valueLists.get(i);
			Character lastChar = null;
			Character presChar = null;
			Character nextChar = null;
			for(int j = 0; j < val.length(); j++) {
				presChar = val.charAt(j);
				nextChar = (j+1 < val.length())?val.charAt(j+1):null;
				/*Let decimal points pass if they are not at the end or start of the value*/
				if('.' == presChar && isDigit(lastChar) && isDigit(nextChar)) {
					subVal += String.valueOf(presChar);
				}
				else if (!subVal.isEmpty() && isDifferent(lastChar,presChar) && '.' != lastChar ) {
					valList.add(subVal);
					subVal = Character.toString(presChar);
				}
				else {
					subVal += String.valueOf(presChar);
				}
				lastChar = presChar;
			}
			if(!subVal.isEmpty()) {
				valList.add(subVal);
			}
		}
		/*Compare the sub strings pairwise until one of them differs*/
		Integer result = 0;
		int listIndex = 0;
		while(result.equals(0) && listIndex < valList1.size() &&  listIndex < valList2.size()) {
			// Parts that both parse as numbers compare by value, so "2" comes before "10". Other
			// parts compare lexically.
			result += compare(new String[]{valList1.get(listIndex),valList2.get(listIndex)});
			listIndex++;
		}
		/*If we get through string and the length of the comparisons weren't eqaul then determine which one was bigger*/
		if(result.equals(0) && valList1.size() != valList2.size()){
			// With all shared parts equal, the string with more parts comes after.
			return (valList1.size() > valList2.size())?1:-1;
		}
		else if (result.equals(0) && o1.length() != o2.length()) {
			// As a final tie-break the original lengths are compared, so "01" sorts after "1".
			return (o1.length() > o2.length())?1:-1;
		}
		else {
			return result;
		}
	}
	
	private boolean isDigit(Character x) {
		if(x != null && Character.isDigit(x)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isDifferent(Character x, Character y) {
		if(isDigit(x) && !isDigit(y)) {
			return true;
		} else if (isDigit(y) && !isDigit(x)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isNumeric(String val) {
		try {
			Double.parseDouble(val);
			return true;
		}catch(Exception error) {
			return false;
		}
	}
	
	private int compare(String[] xAndY) {
		if(isNumeric(xAndY[0]) && isNumeric(xAndY[1])) {
			Double x = Double.parseDouble(xAndY[0]);
			Double y = Double.parseDouble(xAndY[1]);
			return x.compareTo(y);
		} else {
			return xAndY[0].compareTo(xAndY[1]);
		}
	}
	
	/**
	 * A zero is dropped unless it follows a digit or a dot already kept. Example: "A007" becomes
	 * "A7" and "100" stays "100". A zero right after a letter is also dropped, so "A0B" becomes
	 * "AB".
	 */
	private String trimZeros(String val) {
		String valToReturn = "";
		boolean isLastCharNumeric = false;
		for(char x:val.toCharArray()) {
			if('0' == x) {
				if(!valToReturn.isEmpty() && isLastCharNumeric) {
					valToReturn += String.valueOf(x);
				}
			}
			else {
				isLastCharNumeric = (Character.isDigit(x) || '.' == x );
				valToReturn += String.valueOf(x);
			}
		}
		return valToReturn;
	}
	
}
