package com.tellazo.utils;

import android.content.Context;

import com.tellazo.shoppoints.SPApplication;

@SuppressWarnings("UnusedDeclaration")
public class CountableTitle
{
	private CountableTitle()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Picks a plural form by the last digit: 1 gives res_1, 2-4 gives res_2_4, else res_5_0; counts
	 * whose last two digits are 10-20 always take res_5_0, so 11, 12, 111 and 112 use it too.
	 */
	public static String getTitle(int count, int res_1, int res_2_4, int res_5_0)
	{
		Context context = SPApplication.getInstance();
		final int rem = count % 10;
		if(count % 100 >= 10 && count % 100 <= 20)
		{
			return context.getString(res_5_0);
		}
		else
		{
			if(rem == 1)
			{
				return context.getString(res_1);
			}
			else
			{
				if(rem >= 2 && rem <= 4)
				{
					return context.getString(res_2_4);
				}
				else
				{
					return context.getString(res_5_0);
				}
			}
		}
	}
}
