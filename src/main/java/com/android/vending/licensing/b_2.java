package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener the licensing service answers to (one-way): the answer code, the signed data and
 * its signature.
 */
public interface b_2 extends IInterface {

    void a(int code, String data, String signature) throws RemoteException;

    /** The binder side, which the service calls. */
    abstract class a_2 extends Binder implements b_2 {

        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            a(data.readInt(), data.readString(), data.readString());
            return true;
        }
    }
}
