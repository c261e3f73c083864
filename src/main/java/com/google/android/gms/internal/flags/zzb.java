/*
 * Base for a local Binder service object that is its own IInterface; onTransact screens each
 * incoming call and passes the rest to dispatchTransaction, which subclasses override.
 */
package com.google.android.gms.internal.flags;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {

  private static zzd cache;

  protected zzb(String descriptor) {
    this.attachInterface(this, descriptor);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above 0xffffff are framework transactions, handled by Binder first; if it declines
    // one, the call still reaches dispatchTransaction.
    if (code > 0xffffff) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(this.getInterfaceDescriptor());
    }
    return dispatchTransaction(code, data, reply, flags);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    return false;
  }

}
