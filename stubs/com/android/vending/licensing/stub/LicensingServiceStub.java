// Stand-in for the licensing service (com.android.vending's ILicensingService): it answers every
// check with code 1 (not licensed), unsigned.
package com.android.vending.licensing.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.b_2;

public class LicensingServiceStub extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new ILicensingService.a_2() {
            @Override
            public void a(long nonce, String packageName, b_2 listener) throws RemoteException {
                listener.a(1, null, null);
            }
        };
    }
}
