package com.android.vending.licensing;

/**
 * Called by c_2.a(f_2) just before the checker's background thread stops.
 */
public interface f_2 {

    void a();
}
