package com.beldetia.utils;

public class StringUtil {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the string holds anything but letters, digits, '-' and '_'.
     */
    public static boolean isConSpeCharacters(String str) {
        return !str.matches("[A-Za-z0-9_-]*");
    }
}
