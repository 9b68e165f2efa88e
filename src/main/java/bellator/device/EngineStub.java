/*
 * Service side of IEngine. Subclasses implement the four methods, and onTransact unpacks each
 * incoming Parcel, calls the matching method, and writes a no-exception marker followed by the
 * result as 1 or 0. asInterface turns any IBinder into an IEngine: it returns the object itself
 * when it lives in the same process and wraps it in EngineProxy otherwise.
 */
package bellator.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EngineStub extends Binder implements IEngine {
    public EngineStub() {
        // Registers this object under the descriptor so that queryLocalInterface in asInterface
        // finds it for callers in the same process.
        attachInterface(this, "bellator.device.IEngine");
    }

    public static IEngine asInterface(IBinder binder) {
        IEngine result;
        if (binder == null) {
            result = null;
        } else {
            IInterface iinterface = binder.queryLocalInterface("bellator.device.IEngine");
            // The instanceof check keeps a foreign IInterface registered under the same descriptor
            // from being cast; such binders get a proxy instead.
            if (iinterface != null && iinterface instanceof IEngine)
                result = (IEngine) iinterface;
            else
                result = new EngineProxy(binder);
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean flag = true;
        switch (code) {
            default:
                // Unknown codes go to Binder's own handling, and its result becomes the return
                // value.
                flag = super.onTransact(code, data, reply, flags);
                break;

            // Answers descriptor queries made by other processes with the same string that
            // EngineProxy writes as its token.
            case INTERFACE_TRANSACTION:
                reply.writeString("bellator.device.IEngine");
                break;

            case 1:
                // Checks the token written by EngineProxy; a call carrying another interface's
                // token is rejected here before any argument is read.
                data.enforceInterface("bellator.device.IEngine");
                // Turns the caller's binder into an IListener, which is a ListenerProxy when the
                // listener lives in another process.
                IListener listener = ListenerStub.asInterface(data.readStrongBinder());
                boolean result = registerListener(listener);
                reply.writeNoException();
                reply.writeInt(((result) ? 1 : 0));
                break;

            case 2:
                data.enforceInterface("bellator.device.IEngine");
                IListener listener1 = ListenerStub.asInterface(data.readStrongBinder());
                boolean result1 = unregisterListener(listener1);
                reply.writeNoException();
                reply.writeInt(((result1) ? 1 : 0));
                break;

            case 3:
                data.enforceInterface("bellator.device.IEngine");
                int in = data.readInt();
                boolean result2 = disable(in);
                reply.writeNoException();
                reply.writeInt(((result2) ? 1 : 0));
                break;

            case 4:
                data.enforceInterface("bellator.device.IEngine");
                String s = data.readString();
                boolean result3 = selectResolver(s);
                reply.writeNoException();
                reply.writeInt(((result3) ? 1 : 0));
                break;
        }
        return flag;
    }
}
