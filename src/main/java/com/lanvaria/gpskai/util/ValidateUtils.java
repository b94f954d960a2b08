package com.lanvaria.gpskai.util;

import java.util.regex.Pattern;

/**
 * Checks of what the user types for the account: phone numbers and e-mail addresses.
 */
public final class ValidateUtils {
    /** A mobile number: 11 digits starting with 1 (the Chinese form), or an international +digits number. */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}|\\+\\d{7,15}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    private ValidateUtils() {
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
