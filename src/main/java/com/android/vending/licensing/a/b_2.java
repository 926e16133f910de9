package com.android.vending.licensing.a;

/**
 * The text given to a_2 is not valid Base64.
 */
public final class b_2 extends Exception {

    public b_2(Throwable cause) {
        super(cause);
    }
}
