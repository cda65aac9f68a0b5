package com.renlavex.sapioutils.shared.regex;

import java.util.regex.Pattern;

/**
 * Static regex patterns and helpers that build new patterns by joining the source text of existing
 * ones.
 */
public class RegularExpressions {
	
	public static final Pattern ALPHANUMERIC_AND_SPACE = Pattern.compile("^[a-zA-Z0-9\\s]*$");
	
	//optional whitespace
	//optionally a '-'
	//zero or more digits
	//optionally one '.'
	//one or more digits
	//optional whitespace
	public static final Pattern NUMERIC = Pattern.compile("^\\s*(-?[0-9]*\\.?[0-9]+)\\s*$");
	//positive: a nonzero digit followed by zero or more digits, a decimal point, then one or more digits, or, digits with an optional decimal point that contain at least one nonzero digit
	public static final Pattern POSITIVE_DECIMAL = Pattern.compile("\\s*((?:[1-9][0-9]*\\.[0-9]+)|(?:[0-9]*\\.?[0-9]*[1-9][0-9]*))\\s*$");
	//nonnegative: zero or more digits, an optional decimal point, then one or more digits
	public static final Pattern NONNEGATIVE_DECIMAL = Pattern.compile("^\\s*([0-9]*\\.?[0-9]+)\\s*$");
	//negative: negative sign followed by zero or more digits, an optional decimal point, then one or more digits
	public static final Pattern NEGATIVE_DECIMAL = Pattern.compile("^\\s*(-[0-9]*\\.?[0-9]+)\\s*$");
	//any: optional negative sign followed by zero or more digits, an optional decimal point, then one or more digits
	public static final Pattern ANY_DECIMAL = Pattern.compile("^\\s*(-?[0-9]*\\.?[0-9]+)\\s*$");
	//positive: a nonzero digit, followed by zero or more digits.
	public static final Pattern POSITIVE_INTEGER = Pattern.compile("^\\s*([1-9][0-9]*)\\s*$");
	//nonnegative : one or more digits
	public static final Pattern NONNEGATIVE_INTEGER = Pattern.compile("^\\s*([0-9]+)\\s*$");
	//negative : '-' symbol followed by one or more digits
	public static final Pattern NEGATIVE_INTEGER = Pattern.compile("^\\s*(-[0-9]+)\\s*$");
	//any : optional negative symbol followed by one or more digits
	public static final Pattern ANY_INTEGER = Pattern.compile("^\\s*(-?[0-9]+)\\s*$");
	/**
	 * Matches a well such as "A1", "a 01" or "0H12": rows A to H, columns 1 to 12,
	 * case-insensitive. Group 1 is the row letter, group 2 the column without its leading zero.
	 */
	public static Pattern PLATE96_WELL_REGEX = Pattern.compile("^(?i)(?:0?([A-H])\\s*(?:0?((?:1[0-2])|(?:[1-9]))))$");
	/**
	 * Same form for 384-well plates: rows A to P, columns 1 to 24. "P24" gives groups "P" and
	 * "24".
	 */
	public static Pattern PLATE384_WELL_REGEX = Pattern.compile("^(?i)(?:0?([A-P])\\s*(?:0?((?:1[0-9])|(?:2[0-4])|(?:[1-9]))))$");
	
	/**
	 * Joins the patterns with "|" and no grouping, so anchors stay inside each alternative; "^a$"
	 * and "^b$" give "^a$|^b$". With no patterns the result is the empty pattern, which matches
	 * anything.
	 */
	public static Pattern or(Pattern...patterns) {
		StringBuilder builder = new StringBuilder();
		for (Pattern p : patterns) {
			builder.append(p).append("|");
		}
		if (builder.length() > 0) {
			builder.setLength(builder.length()-1);
		}
		return Pattern.compile(builder.toString());
	}
	/**
	 * Concatenates pattern texts as they are, so inner "^" and "$" anchors still apply in the
	 * middle of the result.
	 */
	public static Pattern and(Pattern...patterns) {
		StringBuilder builder = new StringBuilder();
		for (Pattern p : patterns) {
			builder.append(p);
		}
		return Pattern.compile(builder.toString());
	}
	public static Pattern captureGroup(Pattern...patterns) {
		return group(true, patterns);
	}
	public static Pattern nonCaptureGroup(Pattern...patterns) {
		return group(false, patterns);
	}
	/**
	 * Flags of the input patterns are dropped, because only their source text is copied.
	 */
	private static Pattern group(boolean isCapturing, Pattern...patterns) {
		StringBuilder builder = new StringBuilder("(");
		if (!isCapturing) {
			builder.append("?:");
		}
		for (Pattern p : patterns) {
			builder.append(p);
		}
		builder.append(")");
		return Pattern.compile(builder.toString());
	}
}
