package bellator.device;

import android.os.IInterface;
import android.os.RemoteException;

/** Defines the callbacks sent by the engine. */
public interface IListener extends IInterface {
    /** Notifies the listener of the USB tethering state. */
    public abstract void onUsbState(int state) throws RemoteException;

    /** Notifies the listener of the DNS resolver and its flags. */
    public abstract void onResolver(String resolver, int flags) throws RemoteException;

    /** Notifies the listener of the Bluetooth tethering state. */
    public abstract void onSppState(int state) throws RemoteException;
}
