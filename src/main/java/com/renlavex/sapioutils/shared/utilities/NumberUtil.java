package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.sapio.commons.exemplar.exception.FormatMismatchException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Static numeric helpers: text patterns, parsing, random numbers, range checks and min/max.
 */
public class NumberUtil
{

    public static final double EPSILON = 1e-7;
    /**
     * Every pattern allows surrounding whitespace and needs at least one digit after an optional
     * dot. So "5." does not match, but ".5" does.
     */
    public static final Pattern NUMERIC = Pattern.compile("\\s*(-?\\d*\\.?\\d+)\\s*");
    /**
     * The first branch needs a nonzero integer part with a fraction. The second needs at least one
     * nonzero digit anywhere, so "0.0" is rejected.
     */
    public static final Pattern POSITIVE_DECIMAL = Pattern.compile("\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*");
    public static final Pattern NONNEGATIVE_DECIMAL = Pattern.compile("\\s*(\\d*\\.?\\d+)\\s*");
    public static final Pattern NEGATIVE_DECIMAL = Pattern.compile("\\s*(-\\d*\\.?\\d+)\\s*");
    public static final Pattern ANY_DECIMAL = Pattern.compile("\\s*(-?\\d*\\.?\\d+)\\s*");
    public static final Pattern POSITIVE_INTEGER = Pattern.compile("\\s*([1-9]\\d*)\\s*");
    public static final Pattern NONNEGATIVE_INTEGER = Pattern.compile("\\s*(\\d+)\\s*");
    public static final Pattern NEGATIVE_INTEGER = Pattern.compile("\\s*(-\\d+)\\s*");
    public static final Pattern ANY_INTEGER = Pattern.compile("\\s*(-?\\d+)\\s*");

    private static Random random;
    private static NumberFormat numberFormat;

    /**
     * The format is created lazily in the default locale, so separators follow the platform
     * locale. The shared instance is not synchronized.
     */
    private static NumberFormat getNumberFormat()
    {
        if (numberFormat == null)
        {
            numberFormat = NumberFormat.getInstance();
        }
        return numberFormat;
    }

    /**
     * Unparseable text yields 0.0, which cannot be told apart from a real zero. NumberFormat
     * parses a leading prefix, so "12abc" gives 12.
     */
    public static Number parse(String text)
    {
        try
        {
            return getNumberFormat().parse(text);
        }
        catch (ParseException e)
        {
            return 0.0;
        }
    }

    /**
     * Returns null when SHA1PRNG is unavailable. getSeed(20) draws 20 bytes of seed material and
     * may block on some platforms.
     */
    public static SecureRandom getSecureRandom()
    {
        SecureRandom random = null;
        try
        {
            random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(SecureRandom.getSeed(20));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return random;
    }

    private static Random getRandom()
    {
        if (random == null)
        {
            random = new Random(System.currentTimeMillis());
        }
        return random;
    }

    /**
     * Test if an integer is a power of two.
     */
    public static boolean isPowerOfTwo(int value)
    {
        // A power of two has a single set bit, so clearing the lowest bit gives 0. For example, 8
        // & 7 == 0. Integer.MIN_VALUE also passes.
        return value != 0 && (value & (value - 1)) == 0;
    }

    /**
     * Generate a random number between the specified bounds.<br/>
     * high bound > random number >= low bound
     *
     * @param lowBound the lowest value (inclusive) the random number can have
     * @param highBound the upper bound (exclusive) of the random number
     *
     * @return Number random number between the bounds
     */
    public static Number randomNumber(Number lowBound, Number highBound)
    {
        return lowBound.doubleValue() + (highBound.doubleValue() - lowBound.doubleValue()) * getRandom().nextDouble();
    }

    /**
     * Checks and returns true if this number is inclusively within the given
     * bounds<br>
     *
     * @return true if the number is inclusively within the given bounds
     */
    public static boolean isInRange(Number value, Number lowerBound, Number upperBound)
    {
        ArgsCheck.isNull(value, lowerBound, upperBound);
        boolean result = false;
        double valDouble = value.doubleValue();
        double lowerDouble = lowerBound.doubleValue();
        double upperDouble = upperBound.doubleValue();
        if (valDouble >= lowerDouble && valDouble <= upperDouble)
        {
            result = true;
        }
        return result;
    }

    /**
     * Pick out and return the minimum number from a list.
     *
     * @return the least of the enumerated numbers
     */
    public static Number min(Number... numbers)
    {
        // Null entries are skipped. The result is null only if every entry is null.
        ArgsCheck.isNull((Object) numbers);
        Number minNumber = null;
        double minNumberDouble = 0;
        double temp = 0;
        for (Number number : numbers)
        {
            if
            (
                // In case the list of numbers contain nulls
                number != null
                // compare each number with the smallest one scanned so far
                && ((temp = number.doubleValue()) < minNumberDouble || minNumber == null)
            )
            {
                minNumber = number;
                minNumberDouble = temp;
            }
        }
        return minNumber;
    }

    /**
     * Pick out and return the maximum number from a list.
     *
     * @return the greatest of the enumerated numbers
     */
    public static Number max(Number... numbers)
    {
        ArgsCheck.isNull((Object) numbers);
        Number maxNumber = null;
        double maxNumberDouble = 0;
        double temp = 0;
        for (Number number : numbers)
        {
            if
            (
                // In case the list of numbers contain nulls
                number != null
                // compare each number with the greatest one scanned so far
                && ((temp = number.doubleValue()) > maxNumberDouble || maxNumber == null)
            )
            {
                maxNumber = number;
                maxNumberDouble = temp;
            }
        }
        return maxNumber;
    }

    /**
     * Performs a check as to whether a value is a floating point number.
     *
     * @param value The value in question.
     *
     * @return true if value is a floating point number. false otherwise.
     */
    public static Boolean isDouble(String value)
    {
        return ANY_DECIMAL.matcher(value).matches();
    }

    /**
     * Performs a check as to whether a value is an integer.
     *
     * @param value The value in question.
     *
     * @return true if value is an integer. false otherwise.
     */
    public static Boolean isInteger(String value)
    {
        return ANY_INTEGER.matcher(value).matches();
    }

    /**
     * Performs a check as to whether string is in format HH:MM. Throws an
     * exception containing a reason as to why the string doesn't match the
     * correct format.
     *
     * @param value The value in question.
     *
     * @return true if value is HH:MM. Otherwise throws an exception.
     */
    public static Boolean isMilitaryTime(String value) throws IOException, FormatMismatchException
    {
        // The split keeps a trailing empty part only if it is followed by text. So "12:" gives one
        // part and is rejected by the length check.
        String[] hrsAndMins = value.split(":");
        if (hrsAndMins.length != 2)
        {
            throw new FormatMismatchException("Field must be in a followig format: HH:MM.");
        }
        String hrsString = hrsAndMins[0];
        String minsString = hrsAndMins[1];

        if (!isInteger(hrsString))
        {
            throw new FormatMismatchException("Value for hours must be numeric.");
        }
        if (!isInteger(minsString))
        {
            throw new FormatMismatchException("Value for minutes must be numeric.");
        }

        // isInteger allows surrounding whitespace, which parseInt rejects. So " 5:10" passes the
        // check here but then throws NumberFormatException.
        int hrs = Integer.parseInt(hrsString);
        int mins = Integer.parseInt(minsString);
        if (hrs < 0 || hrs > 23)
        {
            throw new FormatMismatchException("Hours must be between 0 and 23.");
        }

        if (mins < 0 || mins > 59)
        {
            throw new FormatMismatchException("Minutes must be between 0 and 59.");
        }

        return true;
    }
    
    /**
     * Performs a check on how close a value is to zero in magnitude.  
     *
     * @param number Any number in question.
     *
     * @return Boolean true if the Number is not near zero.  False otherwise.
     */
    public static boolean isNonZero(Number number) 
    {
    	// Values within 1e-7 of zero, and null, count as zero.
    	return number != null && Math.abs(number.doubleValue()) > EPSILON;
    }
}
