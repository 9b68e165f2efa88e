/*
 * Client side of the IEngine binder interface. Each method writes the interface token and its
 * argument into a pooled Parcel, sends it through the remote IBinder under a fixed transaction
 * code, rethrows any exception the service reported, and reads the reply int as a boolean. The
 * codes (1 register, 2 unregister, 3 disable, 4 selectResolver) must match the ones
 * EngineStub.onTransact dispatches on.
 */
package bellator.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class EngineProxy implements IEngine {
    private IBinder remote;

    EngineProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final boolean disable(int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("bellator.device.IEngine");
            data.writeInt(mode);
            // Flags 0 make this a blocking call that waits for the reply rather than a one-way
            // call.
            remote.transact(3, data, reply, 0);
            // The stub writes a no-exception marker before the result, so the marker has to be
            // read first or the result would be read from the wrong position.
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            // Both parcels are returned to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean registerListener(IListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("bellator.device.IEngine");
            // A null listener is sent as a null binder, which EngineStub's side turns back into
            // null.
            data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean selectResolver(String resolver) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("bellator.device.IEngine");
            data.writeString(resolver);
            remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final boolean unregisterListener(IListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("bellator.device.IEngine");
            data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
