/*
 * Binder interface for reporting one upgrade result, a package name plus an optional
 * UpgradeStatus, back to a caller. CallbackStub.asInterface turns an IBinder into a callable
 * object: the local implementation when it lives in this process, otherwise a CallbackProxy that
 * marshals each call into a synchronous transaction. When the remote does not handle the
 * transaction, the proxy falls back to a static default implementation if one is set.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteUpgradeCallback extends IInterface {

  void onUpgradeResult(String packageName, UpgradeStatus status) throws RemoteException;

  abstract class CallbackStub extends Binder implements IRemoteUpgradeCallback {

    private static final String DESCRIPTOR =
        "com.xiaomi.mitv.updateservice.upgrade.IRemoteUpgradeCallback";

    static final int TRANSACTION_ON_UPGRADE_RESULT = 1;

    public static IRemoteUpgradeCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process binder returns the local object, so calls skip parceling.
      if (iin != null && iin instanceof IRemoteUpgradeCallback) {
        return (IRemoteUpgradeCallback) iin;
      }
      return new CallbackStub.CallbackProxy(obj);
    }

    public static IRemoteUpgradeCallback getDefaultImpl() {
      return CallbackProxy.sDefaultImpl;
    }

    private static class CallbackProxy implements IRemoteUpgradeCallback {
      /**
       * Shared by all proxies and null unless assigned.
       */
      public static IRemoteUpgradeCallback sDefaultImpl;

      private IBinder remote;

      CallbackProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onUpgradeResult(String packageName, UpgradeStatus status)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(packageName);
          // A 1 or 0 marker tells the receiver whether a status parcel follows; the receiver must
          // read token, name, marker and status in this order.
          if (status != null) {
            _data.writeInt(1);
            status.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // Flags 0 make a synchronous call that waits for the reply.
          boolean _status =
              remote.transact(CallbackStub.TRANSACTION_ON_UPGRADE_RESULT, _data, _reply, 0);
          // transact returns false when the remote did not handle the code; then the default
          // implementation, if any, takes the call.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onUpgradeResult(packageName, status);
            return;
          }
          // Rethrows an exception the remote side wrote into the reply.
          _reply.readException();
        } finally {
          // Runs on every path, including the early return, so both parcels are recycled.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
