package com.renlavex.sapioutils.shared.utilities.poi;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PoiCellValue {

	//shared formatter for numeric values
	private static NumberFormat formatter = getFormatter();
	
	/**
	 * 
	 * Enum that defines the valid cell value types of POI.
	 */
	public enum CellResultType {
		NULL,
		STRING,
		DOUBLE,
		BOOLEAN,
		DATE
	}
	
	private CellResultType type;
	private Object value;
	
	
	/**
	 * @param resultType
	 * @param resultValue
	 */
	public PoiCellValue(CellResultType resultType, Object resultValue) {
		super();
		this.type = resultType;
		this.value = resultValue;
	}

	/**
	 * @return the type
	 */
	public CellResultType getResultType() {
		return type;
	}
	
	/**
	 * @return the value
	 */
	public Object getResultValue() {
		return value;
	}
	
	@Override
	public String toString() {
		String result = null;
		
		// A type that does not match the value's class throws ClassCastException in STRING and
		// DOUBLE, and a null value in DATE throws NullPointerException.
		switch (type) {
		case BOOLEAN:
			result = String.valueOf(value);
			break;
		case DOUBLE:
			result = this.getNumericFormattedString();
			break;
		case NULL:
			result = "";
			break;
		case STRING:
			result = (String) value;
			break;
		case DATE:
			result = value.toString();
			break;
		}

		return result;
	}
	
	/**
	 * If the decimal part of the number is zero, the value is shown as a long
	 * without a fraction. Otherwise the full value is formatted.
	 * @return
	 */
	private String getNumericFormattedString() {
		String result = null;
		
		Double val = (Double) value;
		// A whole double such as 5.0 prints as "5". Its long form saturates when the value is
		// beyond the long range.
		if (Math.floor(val) == val.doubleValue()) {
			result = "" + val.longValue();  //int only the long portion
		} else {
			result = formatter.format(val);
		}
		
		return result;
	}
	
	/**
	 * Simple lazy static instantiation of formatter to handle numerals correctly
	 * @return
	 */
	private static NumberFormat getFormatter() {
		NumberFormat format = null;

		// This runs during static initialisation while formatter is still null, so the first
		// branch always runs. The grouping and twenty-digit limits stop 1234.5 from printing as
		// "1,234.5".
		if (formatter == null) {
			format = DecimalFormat.getInstance();
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(20);
		} else {
			format = formatter;
		}
		
		return format;
	}
}
