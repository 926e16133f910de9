package net.pelratra.android.townshop_ja.download;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The download center's activity; the host declares a subclass in its manifest.
 */
public class Rv extends Activity {
    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().post(new ActivityTask(this));
    }
}
