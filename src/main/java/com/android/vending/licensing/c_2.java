package com.android.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.pelratra.android.townshop_ja.R;

/**
 * Connects to the licensing service, queues checks until the binder arrives, and unbinds once the
 * last running check has finished.
 */
public final class c_2 implements ServiceConnection {

    /** The context to use for obtaining the package name */
    private final Context d;

    private ILicensingService b;

    /** Requests waiting to be sent once the service is connected. */
    private final Queue<g_2> j = new LinkedList<g_2>();

    /** The requests that currently have running checks. */
    final Set<g_2> i_2 = new HashSet<g_2>();

    /** Public key parsed from the constructor argument. */
    PublicKey c;

    /**
     * One generator shared by every instance of this class.
     */
    private static final SecureRandom a = new SecureRandom();

    /** The PackageInfo.versionCode of the application. */
    private final String h;

    /** The package name of the application. */
    private final String g;

    private final i e;

    /**
     * A handler for running tasks on a background thread.
     */
    private Handler f;

    public c_2(Context context, i policy, String encodedKey) {
        d = context;
        e = policy;
        // The key is parsed before anything else, so a malformed key makes the constructor throw
        // IllegalArgumentException before the background thread starts.
        c = a(encodedKey);
        g = d.getPackageName();
        // If the package cannot be found, the version code stays the empty string.
        h = a(context, g);

        // Start the background thread
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        f = new Handler(handlerThread.getLooper());
    }

    private static String a(Context context, String packageName) {
        String versionCode = "";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = String.valueOf(packInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return versionCode;
    }

    private static PublicKey a(String encodedKey) {
        try {
            byte[] decodedKey = com.android.vending.licensing.a.a_2.a(encodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA KeyFactory is not expected to be missing, so its absence is rethrown unchecked;
            // bad key data is reported as IllegalArgumentException instead.
            throw new RuntimeException(e);
        } catch (com.android.vending.licensing.a.b_2 e) {
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sends every queued request to the service and marks it as running.
     */
    private void a() {

        // Runs only from the synchronized onServiceConnected. A request joins the running set only
        // after it was sent; a RemoteException hands it to b instead.
        for (;;) {
            g_2 request = j.poll();
            if (request == null) {
                break;
            }
            try {
                b.a(request.b(), request.c(),
                        new a_2(request));
                i_2.add(request);
            } catch (RemoteException e) {
                b(request);
            }
        }
    }

    /**
     * Unbinds only when the last running check is gone and a binder is still held.
     * IllegalArgumentException from unbindService is swallowed.
     */
    private synchronized void a(g_2 request) {
        i_2.remove(request);
        if (i_2.isEmpty() && b != null) {
            try {
                d.unbindService(c_2.this);
            } catch (IllegalArgumentException e) {
            }
            b = null;
        }
    }

    /**
     * Lets nested classes reach the private a(g_2).
     */
    static void access$300(c_2 checker, g_2 request) {
        checker.a(request);
    }

    final class a_2 extends b_2.a_2 {
        final g_2 b;
        Runnable c;

        public a_2(g_2 request) {
            this.b = request;
            c = new d_2(this, c_2.this);

            // Run the timeout task if no result arrives within 10 seconds.
            c_2.this.f.postDelayed(c, 10000L);
        }

        @Override
        public final void a(int code, String data, String signature) {
            // The result is moved onto the background thread, so it is handled in order with the
            // timeout task.
            c_2.this.f.post(new e_2(this, code, data, signature));
        }
    }

    /**
     * Records RETRY with the policy first; e.a() then picks which callback of the request runs.
     */
    final synchronized void b(g_2 request) {
        e.a(i.a_2.RETRY);
        if (e.a()) {
            request.a().a();
        } else {
            request.a().b();
        }
    }

    /**
     * Starts a check for the callback: makes a checker with the key, queues a request with a fresh
     * nonce and the package name, and binds to the licensing service in the package the settings
     * name. A missing or bad key, or a service that can't be bound, is a refusal. Returns the
     * checker (stop it with a(f_2)), or null when the key was refused.
     */
    public static c_2 a(Context context, String encodedKey, h_2 callback) {
        c_2 checker;
        try {
            checker = new c_2(context, new i(), encodedKey);
        } catch (IllegalArgumentException e) {
            callback.b();
            return null;
        }
        g_2 request = new g_2(callback, a.nextInt(), checker.g, checker.e);
        checker.j.offer(request);
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService")
                .setPackage(context.getString(R.string.licensing_service_package));
        if (!context.bindService(intent, checker, Context.BIND_AUTO_CREATE)) {
            checker.j.remove(request);
            checker.b(request);
        }
        return checker;
    }

    /**
     * Calls the given callback and stops the background thread.
     */
    public final synchronized void a(f_2 terminator) {
        terminator.a();
        // After the looper quits, no queued timeout or result task runs.
        f.getLooper().quit();
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder service) {
        b = ILicensingService.a_2.a(service);

        a();
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name) {
        // Only drops the binder; the pending queue and the running set are kept.
        b = null;
    }
}
