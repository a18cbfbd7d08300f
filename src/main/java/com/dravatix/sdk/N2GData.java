package com.dravatix.sdk;

/**
 * Whether the app runs against the tovizine servers.
 */
public class N2GData {

    private static boolean tovizine = false;

    public static void setTovizine(boolean value) {
        tovizine = value;
    }

    public static boolean isTovizine() {
        return tovizine;
    }
}
