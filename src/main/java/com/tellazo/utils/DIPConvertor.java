/*
 * Converts between dp and pixels using the application's display density, read once on first use;
 * if reading it throws, scale 1 leaves values unchanged.
 */
package com.tellazo.utils;

import com.tellazo.shoppoints.SPApplication;

@SuppressWarnings("UnusedDeclaration")
public class DIPConvertor
{
	private static float scale = 0f;

	private static void init()
	{
		try
		{
			scale = SPApplication.getInstance().getResources().getDisplayMetrics().density;
		}
		catch(Exception | UnsatisfiedLinkError e)
		{
			scale = 1f;
		}
	}
	
	public static int dptopx(int dp)
	{
		if(scale == 0f)
		{
			init();
		}
		return Math.round(dp * scale);
	}
	
	public static int pxtodp(int px)
	{
		if(scale == 0f)
		{
			init();
		}
		return Math.round(px / scale);
	}
}
