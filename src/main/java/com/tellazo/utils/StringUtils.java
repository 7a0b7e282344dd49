package com.tellazo.utils;

public class StringUtils
{
	/**
	 * Joins the parts with the separator between them, e.g. {"3","7"} and "," give "3,7".
	 */
	public static String join(String[] parts, String separator)
	{
		StringBuilder sb = new StringBuilder();
		// An empty array gives "". A null part is appended as "null".
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
