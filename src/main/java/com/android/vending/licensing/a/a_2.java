package com.android.vending.licensing.a;

import android.util.Base64;

/**
 * Decodes the Base64 text in which the public key and the answers' signatures come.
 */
public final class a_2 {

    public static byte[] a(String encoded) throws b_2 {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new b_2(e);
        }
    }
}
