package com.android.vending.licensing;

/**
 * A pending check: the callback to tell, the nonce and package name sent to the service, and the
 * policy that judges the answer.
 */
final class g_2 {

    private final h_2 a;

    private final int b;

    private final String c;

    private final i d;

    g_2(h_2 callback, int nonce, String packageName, i policy) {
        a = callback;
        b = nonce;
        c = packageName;
        d = policy;
    }

    h_2 a() {
        return a;
    }

    int b() {
        return b;
    }

    String c() {
        return c;
    }

    i d() {
        return d;
    }
}
