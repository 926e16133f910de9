package net.pelratra.android.townshop_ja.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

/**
 * The statistics service; the host declares a subclass in its manifest. Each start hands its
 * Intent to a StartupHandler on the service's worker thread, then stops that start.
 */
public class Vfsr extends Service {
    Looper looper;
    private Handler handler;

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        StatsReporter.context = getApplicationContext();
        HandlerThread thread = new HandlerThread("stats");
        thread.start();
        looper = thread.getLooper();
        handler = new StartupHandler(looper);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, final int startId) {
        handler.sendMessage(handler.obtainMessage(0, startId, 0, intent));
        handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onDestroy() {
        looper.quit();
        super.onDestroy();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }
}
