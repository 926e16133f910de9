package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import net.pelratra.android.townshop_ja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private int allowed;
    private int denied;
    private final h_2 callback = new h_2() {
        @Override
        public void a() {
            allowed++;
        }

        @Override
        public void b() {
            denied++;
        }
    };

    @Test
    public void shippedKeyIsRefused() {
        assertNull(c_2.a(context, context.getString(R.string.licensing_key), callback));
        assertEquals(0, allowed);
        assertEquals(1, denied);
    }
}
