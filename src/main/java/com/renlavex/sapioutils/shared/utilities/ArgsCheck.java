package com.renlavex.sapioutils.shared.utilities;

/**
 * Static argument checks and null-to-default conversions.
 */
public class ArgsCheck {

	/**
	 * Checks an array of objects for null values. If a null value is found, an exception naming the calling frame is thrown.
	 * @param objects Array of object references to check for null.
	 * @return false if none of the objects provided are null.
	 * @exception IllegalArgumentException if at least one of the objects provided is null.
	 */
    public static boolean isNull(Object... objects) {
		// Throws on the first null. A null array, such as a direct call with a null Object[]
		// argument, throws NullPointerException instead.
		for (Object object : objects) {
			if (object == null) {				
				final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
				// Index 0 is getStackTrace itself and index 1 is this method, so index 2 is the
				// caller being reported. Some JVMs may omit frames, hence the length check.
				if(stackTraceElements != null && stackTraceElements.length >= 3) {
					final StackTraceElement priorFrame = stackTraceElements[2];
					throw new NullArgumentException("Argument cannot be null in \n" + "'" +
						priorFrame.getClassName() + " : " + priorFrame.getMethodName() + 
						" : " + priorFrame.getLineNumber() + "'.");
				}else {
					throw new NullArgumentException("Argument cannot be null.");
				}
			}
		}
		// Returns false only when nothing is null. Any null throws, so a caller never sees true.
		return false;
	}

	public static class NullArgumentException extends IllegalArgumentException {
		public NullArgumentException(String message) {
			super(message);
		}
		public NullArgumentException(Throwable cause) {
			super(cause);
		}
		public NullArgumentException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Verifies that a string value selected contains at least one printable character
	 * @param stringVal String under inspection
	 * @return true if the provided string is not null, and contains at least 1 printable character
	 * @exception IllegalArgumentException - If the string value provided is either null, or no printable characters exist in the string value.
	 */
    public static boolean hasText(String stringVal) {
		// trim removes only characters up to U+0020, so a string of other Unicode whitespace still
		// passes.
		if(stringVal != null && !stringVal.toString().trim().isEmpty())
			return true;
		throw new IllegalArgumentException("String value has no printable text value");
	}
	
	/**
	 * Returns the provided string, guaranteeing no null will be returned 
	 * @param s Returns this value if it is not null
	 * @return If the provided value is null, an empty string value will be returned, otherwise, the provided string value is returned.
	 */
	public static String returnEmptyIfNull(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }
	
	/**
	 * Returns the provided Number, guaranteeing no null will be returned.
	 * @param n Returns this value if it is not null.
	 * @return If the number provided is null, then a number value of zero is returned, otherwise, provided number value is returned.
	 */
	public static Number returnZeroIfNull(Number n) {
	    if (n == null) {
	        // A null input becomes the Double 0.0, not an Integer, so callers comparing types or
	        // using equals see Double.
	        return 0.0;
	    }
	    return n;
	}

	/**
	 * Parses the provided string as a number.
	 * @param s The string to parse.
	 * @return The number parsed from the provided string.
	 */
	public static Number returnZeroIfNull(String s) {
	    if (s == null) {
	        return 0.0;
	    }
	    return NumberUtil.parse(s);
	}

	/**
	 * Returns the provided Number as an empty string if the input value is null.
	 * @param n Returns this value if it is not null.
	 * @return If the provided value is null, an empty string value will be returned, otherwise, the string form of the provided number is returned.
	 */
	public static String returnEmptyIfNull(Number n) {
		String aString = "";
		if (n != null) {
            aString = n.toString();
        }
		return aString;
	}
}
