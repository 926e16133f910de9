package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Handles the service's answer on the background thread: it is LICENSED only when the code is 0 and
 * the data is signed with the public key and names this request's nonce and package. The policy
 * records the answer and then picks the callback.
 */
final class e_2 implements Runnable {

    private final c_2.a_2 a;

    private final int b;

    private final String c;

    private final String d;

    e_2(c_2.a_2 listener, int code, String data, String signature) {
        a = listener;
        b = code;
        c = data;
        d = signature;
    }

    @Override
    public void run() {
        c_2 checker = ((d_2) a.c).b;
        g_2 request = a.b;
        synchronized (checker) {
            // The timeout task handled it already.
            if (!checker.i_2.contains(request)) {
                return;
            }
            request.d().a(a(checker.c, request) ? i.a_2.LICENSED : i.a_2.NOT_LICENSED);
            if (request.d().a()) {
                request.a().a();
            } else {
                request.a().b();
            }
            c_2.access$300(checker, request);
        }
    }

    private boolean a(PublicKey key, g_2 request) {
        if (b != 0) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(c.getBytes(StandardCharsets.UTF_8));
            return signature.verify(com.android.vending.licensing.a.a_2.a(d))
                    && c.startsWith("0|" + request.b() + "|" + request.c() + "|");
        } catch (GeneralSecurityException e) {
            return false;
        } catch (com.android.vending.licensing.a.b_2 e) {
            return false;
        }
    }
}
