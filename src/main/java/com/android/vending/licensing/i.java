package com.android.vending.licensing;

/**
 * The policy: allows only while the last answer recorded is LICENSED.
 */
public final class i {

    /** The answers a check can end with. */
    public enum a_2 {
        LICENSED,
        NOT_LICENSED,
        /** No answer could be had from the service. */
        RETRY
    }

    private a_2 a = a_2.RETRY;

    public synchronized void a(a_2 answer) {
        a = answer;
    }

    public synchronized boolean a() {
        return a == a_2.LICENSED;
    }
}
