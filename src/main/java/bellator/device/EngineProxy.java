package bellator.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IEngine; each call sends the interface token and then its argument, waits for the
 * reply, and rethrows any exception carried in it.
 */
final class EngineProxy implements IEngine {
    private IBinder remote;

    EngineProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final boolean disable(int mode) throws RemoteException {
        Parcel param1 = Parcel.obtain();
        Parcel param2 = Parcel.obtain();
        try {
            param1.writeInterfaceToken("bellator.device.IEngine");
            param1.writeInt(mode);
            // Flag 0 makes this a blocking two-way call that waits for the reply.
            remote.transact(3, param1, param2, 0);
            param2.readException();
            return param2.readInt() != 0;
        } finally {
            // Parcels come from a shared pool and are recycled even when the call throws.
            param2.recycle();
            param1.recycle();
        }
    }

    @Override
    public final boolean registerListener(IListener listener) throws RemoteException {
        Parcel param1 = Parcel.obtain();
        Parcel param2 = Parcel.obtain();
        try {
            param1.writeInterfaceToken("bellator.device.IEngine");
            // A null listener is sent as a null binder.
            param1.writeStrongBinder((listener != null) ? listener.asBinder() : null);
            remote.transact(1, param1, param2, 0);
            param2.readException();
            return param2.readInt() != 0;
        } finally {
            param2.recycle();
            param1.recycle();
        }
    }

    @Override
    public final boolean selectResolver(String resolver) throws RemoteException {
        Parcel param1 = Parcel.obtain();
        Parcel param2 = Parcel.obtain();
        try {
            param1.writeInterfaceToken("bellator.device.IEngine");
            param1.writeString(resolver);
            remote.transact(4, param1, param2, 0);
            param2.readException();
            return param2.readInt() != 0;
        } finally {
            param2.recycle();
            param1.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final boolean unregisterListener(IListener listener) throws RemoteException {
        Parcel param1 = Parcel.obtain();
        Parcel param2 = Parcel.obtain();
        try {
            param1.writeInterfaceToken("bellator.device.IEngine");
            param1.writeStrongBinder((listener != null) ? listener.asBinder() : null);
            remote.transact(2, param1, param2, 0);
            param2.readException();
            return param2.readInt() != 0;
        } finally {
            param2.recycle();
            param1.recycle();
        }
    }
}
