package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*  BinderStub
 *
 * A base implementation for Binder stubs.
 *
 * Subclasses attach their interface descriptor through the constructor and handle
 * incoming calls by overriding onCustomTransact().
 */

public class BinderStub extends Binder implements IInterface {

  protected BinderStub (String interfaceToken) {
    // Attaching the interface lets queryLocalInterface return this object to callers in the same
    // process.
    attachInterface(this, interfaceToken);
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes above the last user call code are handled by the framework first
    if (code > 0xFFFFFF) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    }
    else {
      // User call codes must start with a matching interface token, otherwise enforceInterface
      // throws.
      data.enforceInterface(getInterfaceDescriptor());
    }

    // Framework codes that super does not handle also fall through to here.
    return onCustomTransact(code, data, reply, flags);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  /**
   * The default reports every call as unhandled.
   */
  protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
    return false;
  }
}
