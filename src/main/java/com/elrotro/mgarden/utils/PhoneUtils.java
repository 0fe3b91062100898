/*
 * Accepts exactly eleven digits starting with 1, e.g. "13812345678"; null returns false.
 */
package com.elrotro.mgarden.utils;

import java.util.regex.Pattern;

public class PhoneUtils {
    final static Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
    public static boolean isPhoneNumber(String phoneNumber) {
        return null != phoneNumber && PHONE_PATTERN.matcher(phoneNumber).matches();
    }
}
