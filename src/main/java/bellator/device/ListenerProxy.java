/*
 * Forwards listener callbacks across a Binder: each method packs an interface token and its
 * arguments into a pooled Parcel and sends it one-way, so calls return without waiting and no
 * reply is read.
 */
package bellator.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ListenerProxy implements IListener {
	private IBinder remote;

	ListenerProxy(IBinder	remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void onSppState(int state) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("bellator.device.IListener");
			data.writeInt(state);
			// Code 3 here, 2 for onResolver and 1 for onUsbState; the receiving side must match
			// these codes and the field order.
			remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			// Recycling in finally returns the Parcel to the pool even when transact throws.
			data.recycle();
		}
	}

	@Override
	public void onResolver(String resolver, int flags) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("bellator.device.IListener");
			data.writeString(resolver);
			data.writeInt(flags);
			remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}

	@Override
	public void onUsbState(int state) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("bellator.device.IListener");
			data.writeInt(state);
			remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}
}
