/*
 * Client-side base for binder proxies. A subclass gets a request Parcel that already holds the
 * interface token from obtainRequest, writes its arguments, then passes it to transactAndRead.
 * That call sends it, rethrows any exception reported by the remote side, and recycles both
 * parcels.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    protected final void transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // Raises any exception that the remote side wrote into the reply.
            reply.readException();
        } finally {
            // The request parcel is recycled here, so callers must not touch it after this call.
            data.recycle();
            reply.recycle();
        }
    }

    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
