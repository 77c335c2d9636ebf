/*
 * Binder interface for two remote calls: a query for an app's upgrade state and an upgrade request
 * that carries a callback. RemoteUpgradeStub is the receiving side; it dispatches on the
 * transaction code, checks the interface token, reads arguments in the order callers must write
 * them and replies with a no-exception header plus any result.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteUpgrade extends IInterface {

  int getUpgradeState(String appName, String packageName, int version);

  void processAppUpgrade(String appLink, IRemoteUpgradeCallback cb);

  abstract class RemoteUpgradeStub extends Binder implements IRemoteUpgrade {
    /**
     * The token a caller must write first; enforceInterface rejects a transaction whose token
     * differs.
     */
    private static final String DESCRIPTOR = "com.xiaomi.mitv.updateservice.upgrade.IRemoteUpgrade";
    /**
     * Codes shared with callers, so renumbering breaks existing clients.
     */
    static final int TRANSACTION_PROCESS_APP_UPGRADE = 1;
    static final int TRANSACTION_GET_UPGRADE_STATE = 2;

    /** Construct the stub at attach it to the interface. */
    public RemoteUpgradeStub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_GET_UPGRADE_STATE: {
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read as appName, packageName, version.
          int _result = getUpgradeState(data.readString(), data.readString(), data.readInt());
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_PROCESS_APP_UPGRADE: {
          data.enforceInterface(DESCRIPTOR);
          processAppUpgrade(data.readString(),
              IRemoteUpgradeCallback.CallbackStub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }
      }
      // Other codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
