/*
 * Receiving side of IListener. Subclasses implement the three callbacks, and onTransact unpacks
 * each incoming call and invokes the matching one. asInterface returns a local listener directly
 * and wraps a remote binder in ListenerProxy; EngineStub uses it for the listeners it is given.
 */
package bellator.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ListenerStub extends Binder implements IListener {
    public ListenerStub() {
        attachInterface(this, "bellator.device.IListener");
    }

    /**
     * A null binder gives null; otherwise the result is either this process's own listener object
     * or a proxy for a remote one.
     */
    public static IListener asInterface(IBinder binder) {
        IListener result;
        if (binder == null) {
            result = null;
        } else {
            IInterface iinterface = binder.queryLocalInterface("bellator.device.IListener");
            if (iinterface != null && iinterface instanceof IListener)
                result = (IListener) iinterface;
            else
                result = new ListenerProxy(binder);
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 to 3 map to onUsbState, onResolver and onSppState; a client must use the same numbers.
        switch (code) {
            default:
                // Codes it does not know go to Binder's own handling, and its result is returned.
                return super.onTransact(code, data, reply, flags);

            case INTERFACE_TRANSACTION:
                reply.writeString("bellator.device.IListener");
                // Answers descriptor queries with the same string checked by enforceInterface
                // below.
                return true;

            case 1:
                data.enforceInterface("bellator.device.IListener");
                onUsbState(data.readInt());
                // The callbacks return nothing, so no reply data is written for them, not even a
                // no-exception marker.
                break;

            case 2:
                data.enforceInterface("bellator.device.IListener");
                onResolver(data.readString(), data.readInt());
                break;

            case 3:
                data.enforceInterface("bellator.device.IListener");
                onSppState(data.readInt());
                break;
        }
        return true;
    }
}
