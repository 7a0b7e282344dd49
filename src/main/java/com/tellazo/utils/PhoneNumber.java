package com.tellazo.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a set of methods for working with phones of users.
 */
public abstract class PhoneNumber {

    /**
     * Returns true if provided phone number has valid form
     */
    public static boolean isValidNumber(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            Pattern patern;
            Matcher macher;
            // +7XXXXXXXXXX
            patern = Pattern.compile("^(\\+7|7|8)\\d{10}$");
            macher = patern.matcher(phone);
            if (macher.find()) return true;

            // Retries after normalizing, so formatted input such as "8 (XXX) XXX-XX-XX" passes
            // once spaces, brackets and dashes are stripped.
            if (patern.matcher(toNormalizedForm(phone)).find()) return true;
            if (patern.matcher(toShopPointsForm(phone)).find()) return true;
            // Ten bare digits are accepted without a country prefix.
            if (phone.length() == 10) {
                patern = Pattern.compile("^\\d{10}$");
                macher = patern.matcher(phone);
                if (macher.find()) return true;
            }

        }
        return false;
    }


    /**
     * Returns {@code true} if provided phone number has ShopPoints form (i.e. has a spaces and braces
     * same as 'original' numbers thatSP issues to users). Use this method in order to make sure that
     * the number use provided in editable phone field is valid is issued by ShopPoints system, thus
     * for which ShopPoints authorization should be performed.
     */
    public static boolean isValidShopPointsNumber(String phone) {
        boolean result = false;
        if (!TextUtils.isEmpty(phone)) {
            // Requires exactly the spaced form with brackets and dashes, as produced by
            // toShopPointsForm.
            Pattern pattern = Pattern.compile("^(\\+7|7|8)(\\s[({1}]\\d{3}[){1}]\\s\\d{3}-\\d{2}-\\d{2})$");
            Matcher matcher = pattern.matcher(phone);
            result = matcher.find();
        }
        return result;
    }


    /**
     * Converts provided phone number to its normalized form.<p>
     * Phone number considered to be normalized if it consists of "+7" followed by 10 digits
     * with arbitrary values.
     */
    public static String toNormalizedForm(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phone = phone.trim();
            // Keeps only digits and plus signs; an 11 digit number starting with 8 or 7 and a 10
            // digit one both become +7 plus 10 digits. Any other length is returned stripped but
            // otherwise unchanged.
            phone = phone.replaceAll("[^0-9+]", "");
            if ((phone.startsWith("8") || phone.startsWith("7")) && phone.length() == 11) {
                phone = "+7" + phone.substring(1);
            }
            if (phone.length() == 10) {
                phone = "+7" + phone;
            }
        }
        return phone;
    }

    /**
     * Converts provided phone number, which is expected to be in <i>plain form</i> (i.e.
     * only digits and no sorrounding symbols) to the <i>decorated form</i> (which supplies country
     * code with leading plus symbol, braces around local city/state code and additional dashes for
     * better readability).
     * <br/>For example, telephone number {@code 7XXXXXXXXXX} will be converted to
     * {@code +7(XXX)XXX-XXXX}. Number that is not 12 characters long after normalization
     * will be returned in its normalized form.
     */
    public static String toDecoratedForm(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phone = toNormalizedForm(phone);
            // Only a 12 character normalized number is decorated, e.g. +7 followed by 3, 3 and 4
            // digits; anything else comes back normalized.
            if (phone.length() == 12) {
                phone = String.format("+%c(%s)%s-%s",
                               phone.charAt(1),
                               phone.substring(2, 5),
                               phone.substring(5, 8),
                               phone.substring(8)
                               );
            }
        }
        return phone;
    }


    /**
     * Converts provided phone number, which is expected to be in plain form (i.e.
     * only digits and no sorrounding symbols) to the decorated form (see {@link #toDecoratedForm(String)})
     * with spaces for better readability. Note the difference between this method and {@link #toDecoratedForm(String)}.
     * <br>For example, +7 (XXX) XXX-XX-XX
     */
    public static String toShopPointsForm(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phone = toNormalizedForm(phone);
            // Same length rule as toDecoratedForm, with the last four digits split into two pairs.
            if (phone.length() == 12) {
                phone = String.format("+%c (%s) %s-%s-%s",
                               phone.charAt(1),
                               phone.substring(2, 5),
                               phone.substring(5, 8),
                               phone.substring(8, 10),
                               phone.substring(10, 12)
                               );
            }
        }
        return phone;
    }


    /**
     * Converts provided normalized phone number into plain form: only digits and no sorrounding symbols.
     * <br/>For example, phone number in normalized form {@code +7XXXXXXXXXX} will be converted into this plain form, i.e.
     * {@code 7XXXXXXXXXX} (cut off leading '+' symbol). Passed phone number is expected to be
     * normalized, i.e. this method authors consider that syntactic correctness of this number is
     * verified (by {@link #isValidNumber(String)} method).
     */
    public static String toPlainForm(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phone = toNormalizedForm(phone);
            // Strips just the leading plus, so +7 followed by 10 digits becomes 11 digits starting
            // with 7.
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
        }
        return phone;
    }
}
