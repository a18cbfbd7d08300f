/*
 * Stand-in for the billing library's signature check: it holds the public key that the app
 * configures. No key is made; the stand-in billing answers unpaid whatever it holds.
 */
package com.dravatix.billing;

public class Security {
    public static String base64EncodedPublicKey = "";
}
