package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The licensing service: a one-way call asking it to check the package, answered to the listener.
 */
public interface ILicensingService extends IInterface {

    void a(long nonce, String packageName, b_2 listener) throws RemoteException;

    /** The service side; a service in this process is called directly, another one through a. */
    abstract class a_2 extends Binder implements ILicensingService {

        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ILicensingService a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILicensingService) {
                return (ILicensingService) local;
            }
            return new a(binder);
        }

        /** Sends the call to a service in another process. */
        private static final class a implements ILicensingService {

            private final IBinder a;

            a(IBinder binder) {
                a = binder;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }

            @Override
            public void a(long nonce, String packageName, b_2 listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    data.writeString(packageName);
                    data.writeStrongBinder(listener.asBinder());
                    a.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
