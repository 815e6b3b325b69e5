package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*  RemoteInterfaceProxy
 *
 *  A base implementation for client-side proxies of a remote binder interface.
 *  It creates parcels carrying the interface token and runs transactions on the remote binder.
 */
public class RemoteInterfaceProxy implements IInterface {
  
  private final String descriptor;
  private final IBinder remote;
  
  /**
   * data is always recycled here; the caller owns the returned reply and must recycle it. On a
   * runtime failure, reply is recycled before rethrowing.
   */
  protected final Parcel transact (int transactionCode, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    
    try {
      // Flags 0 make this a synchronous call that waits for the reply.
      remote.transact(transactionCode, data, reply, 0);
      reply.readException();
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    
    return reply;
  }
  
  protected final Parcel newParcel() {
    // Every request starts with the descriptor token, which the stub checks before reading
    // arguments.
    Parcel p = Parcel.obtain();
    p.writeInterfaceToken(descriptor);
    return p;
  }
  
  protected RemoteInterfaceProxy (IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }
  
  @Override
  public final IBinder asBinder() {
    return remote;
  }
}
