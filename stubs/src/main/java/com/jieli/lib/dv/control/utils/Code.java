/*
 * Stand-in for the JieLi DV SDK's error codes (com.jieli.lib.dv.control.utils.Code): turns the
 * error type of a camera reply into a text for the log. The SDK's own table is not known here,
 * so 0 reads as no error and any other code is named by its number.
 */
package com.jieli.lib.dv.control.utils;

public final class Code {
    private Code() {
    }

    public static String getCodeDescription(int code) {
        return code == 0 ? "No error" : "Error code " + code;
    }
}
