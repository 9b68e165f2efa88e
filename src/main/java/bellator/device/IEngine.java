package bellator.device;

import android.os.IInterface;
import android.os.RemoteException;

/** Defines the public interface of this service. */
public interface IEngine extends IInterface {
    /** Asks the engine to stop tethering for the mode bits (1 USB, 2 Bluetooth). */
    public abstract boolean disable(int mode) throws RemoteException;

    /** Registers a listener. */
    public abstract boolean registerListener(IListener listener) throws RemoteException;

    /** Asks the engine to use the named DNS resolver. */
    public abstract boolean selectResolver(String resolver) throws RemoteException;

    /** Unregisters a listener. */
    public abstract boolean unregisterListener(IListener listener) throws RemoteException;
}
