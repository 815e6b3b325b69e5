/*
 * Service-side binder base: it registers itself as the local interface for its descriptor. Each
 * incoming call then has its interface token checked and goes to handleTransaction, which
 * subclasses override to act on the code and write the reply.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel in, Parcel out, int i) throws RemoteException {
        // Codes above 0xffffff lie outside the user call range and go to Binder's own handling
        // first. User codes must carry the matching interface token, or enforceInterface throws.
        if (code > 0xffffff) {
            if (super.onTransact(code, in, out, i)) {
                return true;
            }
        } else {
            in.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.handleTransaction(code, in, out, i);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses override this to act on each call code and write any reply.
     */
    protected boolean handleTransaction(int code, Parcel in, Parcel out, int i) {
        throw null;
    }
}
