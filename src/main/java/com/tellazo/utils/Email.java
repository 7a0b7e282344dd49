/*
 * Checks an address against Android's EMAIL_ADDRESS pattern; null gives false.
 */
package com.tellazo.utils;

import android.util.Patterns;

public class Email
{
	public static boolean isEmailValid(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
