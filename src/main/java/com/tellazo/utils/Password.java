/*
 * Classifies a password as CORRECT, WRONG_SYMBOLS or WRONG_PASSWORD by checking the allowed
 * character set first, then a rule pattern read from the app's string resources.
 */
package com.tellazo.utils;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains utility method(s) for working with passwords.
 */
public abstract class Password {
    public static enum Hint {
        CORRECT,
        WRONG_SYMBOLS,
        WRONG_PASSWORD,
        ;
    }

    /**
     * Checks the password and returns a hint about its validity.
     */
    public static Hint isPasswordValid(String password) {
        Hint result = null;
        // The whole string must consist of letters, digits and the listed symbols. An empty string
        // or one containing a space yields WRONG_SYMBOLS, and the second check is skipped.
        Pattern symbolsPattern = Pattern.compile("^[A-Za-z0-9~!@#$%^&*_=+?-]+$");
        Matcher symbolsMatcher = symbolsPattern.matcher(password);
        if (!symbolsMatcher.find()) {
            result = Hint.WRONG_SYMBOLS;
        } else {
            // The rule pattern is read from a string resource on every call. Only find() is used,
            // so the pattern must anchor itself to test the whole password.
            Pattern validityPattern = Pattern.compile(SPApplication.getInstance().getString(R.string.PASSWORD_MATCHING_REGEXP));
            Matcher validityMatcher = validityPattern.matcher(password);
            if (!validityMatcher.find()) {
                result = Hint.WRONG_PASSWORD;
            }
        }
        // result is still null only when both patterns matched.
        if (result == null) {
            return Hint.CORRECT;
        } else {
            return result;
        }
    }
}
