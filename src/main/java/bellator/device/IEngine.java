package bellator.device;

import android.os.IInterface;
import android.os.RemoteException;

/** Defines the public interface of this service. */
public interface IEngine extends IInterface {
    /** Checks whether the engine is active. */
    public abstract boolean isActive(int callerId) throws RemoteException;

    /** Registers a listener. */
    public abstract boolean registerListener(IListener listener) throws RemoteException;

    /** Determines whether a service is available. */
    public abstract boolean hasService(String requestedService) throws RemoteException;

    /** Unregisters a listener. */
    public abstract boolean unregisterListener(IListener listener) throws RemoteException;
}
