/*
 * Ordering modes, each tied to a label that toString returns instead of the constant name.
 */
package com.renlavex.sapioutils.shared.enums;

public enum Order {
	ANY("Any"), ROW("Row"), COLUMN("Column"), RANDOM("Random"), USER_PROMPTED("User Prompted"), FIELD("Field"), 
	/**
	 * Labels can differ from names: REVERSE_SEQUENTIAL gives "Reverse".
	 */
	DATE_CREATED("DateCreated"), SEQUENTIAL("Sequential"), REVERSE_SEQUENTIAL("Reverse"), LOCAL_ORDER("LocalOrder");
	
	public final String stringValue;
	
	Order(String value) {
		stringValue = value;
	}
	
	String getValue() {
		return stringValue;
	}
	
	@Override
	public String toString() {
		return stringValue;
	}
}
