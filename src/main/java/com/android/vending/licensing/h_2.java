package com.android.vending.licensing;

/**
 * Learns the outcome of a check. It is called on the checker's background thread.
 */
public interface h_2 {

    /** The check allows the application to run. */
    void a();

    /** The check refuses. */
    void b();
}
