package com.privilin.hmcp.utils;

public class StringUtils {

    /** Drops blanks, tabs and line breaks. */
    public static String replaceSpecialStr(String str) {
        return str == null ? "" : str.replaceAll("\\s", "");
    }
}
