/*
 * Checks how zzb routes incoming binder calls, using Echo, a subclass that writes each call's code
 * into the reply. A call carrying the matching interface token reaches dispatchTransaction, and a
 * wrong token throws SecurityException. The interface-descriptor query is answered before
 * dispatch, and the base class reports other codes as unhandled.
 */
package com.google.android.gms.internal.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class zzbTest {
  private static final String DESCRIPTOR = "com.example.IFlags";

  /** Answers every call it is handed with the call's code. */
  private static final class Echo extends zzb {
    Echo() {
      super(DESCRIPTOR);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      reply.writeInt(code);
      return true;
    }
  }

  /**
   * Builds a request parcel that holds only the interface token, or nothing when token is null,
   * and rewinds it so onTransact reads the token from the start.
   */
  private static Parcel call(String token) {
    Parcel data = Parcel.obtain();
    if (token != null) data.writeInterfaceToken(token);
    data.setDataPosition(0);
    return data;
  }

  @Test
  public void userCallsNeedTheInterfaceTokenThenReachDispatch() throws RemoteException {
    Echo binder = new Echo();
    assertEquals(binder, binder.queryLocalInterface(DESCRIPTOR));
    Parcel reply = Parcel.obtain();
    assertTrue(binder.onTransact(7, call(DESCRIPTOR), reply, 0));
    // Rewound so that readInt reads back the 7 that Echo wrote instead of reading past it.
    reply.setDataPosition(0);
    assertEquals(7, reply.readInt());
    assertThrows(SecurityException.class, () -> binder.onTransact(7, call("com.example.Other"), Parcel.obtain(), 0));
  }

  @Test
  public void systemCodesGoToBinderFirst() throws RemoteException {
    Parcel reply = Parcel.obtain();
    assertTrue(new Echo().onTransact(IBinder.INTERFACE_TRANSACTION, call(null), reply, 0));
    reply.setDataPosition(0);
    assertEquals(DESCRIPTOR, reply.readString());
  }

  @Test
  public void anUnknownCodeIsNotHandled() throws RemoteException {
    zzb binder = new zzb(DESCRIPTOR);
    assertFalse(binder.onTransact(7, call(DESCRIPTOR), Parcel.obtain(), 0));
    // Even with no token in the parcel, this code gives false rather than a SecurityException.
    assertFalse(binder.onTransact(0x01000005, call(null), Parcel.obtain(), 0));
  }
}
