/*
 * Prints tagged lines, with D/ and W/ on standard output and E/ on standard error.
 */
package cn.com.mineza.common.utils;

/**
 * Log lines written to the console, errors to standard error.
 */
public final class CLog {

    private CLog() {
    }

    public static void d(String tag, String msg) {
        System.out.println("D/" + tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        System.out.println("W/" + tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
    }
}
