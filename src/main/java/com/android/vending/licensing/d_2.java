package com.android.vending.licensing;

/**
 * Runs 10 s after a request was sent: if no answer was handled by then, the request fails as if the
 * service could not be reached.
 */
final class d_2 implements Runnable {

    private final c_2.a_2 a;

    /** The checker; e_2 reaches it through here. */
    final c_2 b;

    d_2(c_2.a_2 listener, c_2 checker) {
        a = listener;
        b = checker;
    }

    @Override
    public void run() {
        synchronized (b) {
            // The answer came first.
            if (!b.i_2.contains(a.b)) {
                return;
            }
            b.b(a.b);
            c_2.access$300(b, a.b);
        }
    }
}
