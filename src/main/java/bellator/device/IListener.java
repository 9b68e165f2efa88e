package bellator.device;

import android.os.IInterface;
import android.os.RemoteException;

/** Defines the callbacks sent by the engine. */
public interface IListener extends IInterface {
    /** Notifies the listener of a state change. */
    public abstract void onState(int state) throws RemoteException;

    /** Notifies the listener of a message. */
    public abstract void onMessage(String message, int argument) throws RemoteException;

    /** Notifies the listener of an error. */
    public abstract void onError(int argument) throws RemoteException;
}
