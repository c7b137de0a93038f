/*
 * Stand-in for com.blankj:utilcode's RegexUtils: the dotted IPv4 check.
 */
package com.blankj.utilcode.util;

public final class RegexUtils {
    private static final String REGEX_IP =
            "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";

    public static boolean isIP(CharSequence input) {
        return input != null && input.toString().matches(REGEX_IP);
    }
}
