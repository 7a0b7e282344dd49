package com.tellazo.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Converts values read from JSON (or intent extras) to plain types. A missing value (null or
 * JSONObject.NULL) gives null, 0 or false; text is parsed, so "12" gives 12 and "true" gives true.
 */
public class ParseUtils
{
	/**
	 * Dates arrive as "/Date(<ms>)/", optionally with a time zone suffix such as "+0300".
	 */
	private static final Pattern datePattern = Pattern.compile("Date\\((-?\\d+)");

	private static boolean isNull(Object obj)
	{
		return obj == null || obj == JSONObject.NULL;
	}

	public static String objToStr(Object obj)
	{
		return isNull(obj) ? null : obj.toString();
	}

	public static int objToInt(Object obj)
	{
		// The fraction is truncated toward zero, so "12.9" gives 12 and -1.5 gives -1. Values
		// beyond the int range give its limits.
		return (int) objToDouble(obj);
	}

	public static double objToDouble(Object obj)
	{
		if (isNull(obj))
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		if (obj instanceof Boolean)
			return ((Boolean) obj) ? 1 : 0;
		try
		{
			// Text that is not a number, such as "abc", gives 0 instead of throwing.
			return Double.parseDouble(obj.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static boolean objToBoolean(Object obj)
	{
		if (isNull(obj))
			return false;
		if (obj instanceof Boolean)
			return (Boolean) obj;
		if (obj instanceof Number)
			return ((Number) obj).doubleValue() != 0;
		String s = obj.toString().trim();
		// "TRUE" counts as true. Other text is true only if it parses to a non-zero number, so "1"
		// is true and "yes" is false.
		return s.equalsIgnoreCase("true") || objToDouble(s) != 0;
	}

	/**
	 * Returns the milliseconds of a "/Date(<ms>)/" value (a number is taken as the milliseconds
	 * themselves); a missing or unreadable date gives 0.
	 */
	public static long objToDate(Object obj)
	{
		if (isNull(obj))
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		Matcher m = datePattern.matcher(obj.toString());
		// Only the first digit run counts, so "/Date(1300000000000+0300)/" gives 1300000000000 and
		// the zone suffix is ignored. A run too long for a long throws NumberFormatException.
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}
}
