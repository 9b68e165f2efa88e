package bellator.device;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** The BellaTor Service */
public final class Engine extends Service {
	private final Method startForegroundMethod;
	private final Method stopForegroundMethod;
	private final Method setForegroundMethod;
	
	//
	// Handler that runs on the main thread
	//
	final Handler handler = new Handler(new EngineMessageHandler(this));
	
	// Allow users to retrieve the status and toggle tethering modes
	private final EngineStub binder = new EngineCallbacks(this);
	
	//
	// Responders to USB tethering events
	//
	UsbListenerPair usbTether;
	
	//
	// Responder to Bluetooth tethering events
	//
	private SppListener bluetoothTether;
	
	//
	// Callbacks for Activity Binders
	//
	final RemoteCallbackList<IListener> callbacks = new RemoteCallbackList<IListener>();
	
	//
	// App settings
	//
	TetherSettings settings;
	
	//
	// Partial wake lock handed to the tethering listeners
	//
	private PowerManager.WakeLock wakeLock;
	
	//
	// Wrapper around the handler, handed to the tethering listeners
	//
	private final HandlerHolder statusNotifier = new HandlerHolder(handler);

	//
	// Stop the service once both USB and Bluetooth services are disabled
	//
	final void stopIfIdle() {
		if(usbTether == null && bluetoothTether == null) {
			stopSelf();
		}
	}
	
	private void broadcastUsbState(final int state) {
		// beginBroadcast returns the count, so the loop walks from the last listener down. A
		// listener that throws RemoteException is skipped, and finishBroadcast must always follow.
		for(int i = callbacks.beginBroadcast(); i > 0; ) {
			try {
				callbacks.getBroadcastItem(--i).onUsbState(state);
			} catch(final RemoteException e) {}
		}
		callbacks.finishBroadcast();
	}
	
	/**
	 * Handle activities telling the engine to start
	 * @param i
	 *        intent describing the requested state
	 */
	private void handleIntent(final Intent i) {
		if(i != null) {
			// With no "enable" extra the mode is 0, which enables nothing. This start, like a
			// sticky restart with a null intent, then ends in the idle check.
			final int mode = i.getIntExtra("enable", 0);
			
			//
			// Bit 1 enables USB, bit 2 enables Bluetooth
			//
			if((mode & 1) != 0) {
				setUsbEnabled(true);
			}
			
			if((mode & 2) != 0) {
				setBluetoothEnabled(true);
			}
		}
		
		//
		// stop the service if no tethering is active
		//
		stopIfIdle();
	}
	
	static void notifyResolver(final Engine engine, final String resolver) {
		engine.broadcastResolver(resolver, 0);
	}
	
	/**
	 * Tell listeners which resolver is in use
	 * @param service
	 *        the resolver name
	 * @param status
	 *        resolver flags
	 */
	final void broadcastResolver(final String service, final int status) {
		for(int i = callbacks.beginBroadcast(); i > 0; ) {
			try {
				callbacks.getBroadcastItem(--i).onResolver(service, status);
			} catch(final RemoteException e) {}
		}
		callbacks.finishBroadcast();
	}
	
	/**
	 * Enable or disable USB tethering
	 * @param enabled
	 *        Whether or not tethering should be enabled
	 */
	private void setUsbEnabled(final boolean enabled) {
		if(enabled) {
			// Already on, so the listener is not created twice and no extra broadcast goes out.
			if(usbTether != null) {
				return;
			}
			
			// USB debugging must be enabled to use BellaTor's adb libraries
			if(!DeviceSettings.isAdbEnabled(this)) {
				// Failure codes match what BellaTor.showUsbStatus decodes: -3 adb off, -2 native
				// library, -1 port busy. On failure the saved setting keeps its old value.
				broadcastUsbState(-3);
				return;
			}
				
			// Try to load the BellaTor native library
			try {
				System.loadLibrary("bellator");
			} catch(final UnsatisfiedLinkError e) {
				broadcastUsbState(-2);
				return;
			}
			
			try {
				// create the USB tethering implementation
				usbTether = new UsbListenerPair(statusNotifier, settings, wakeLock);
			} catch(final IOException e) {
				broadcastUsbState(-1);
				return;
			}
			
			// Saved only after the listener exists, so onCreate restores just what actually
			// started.
			settings.setUsbEnabled(true);
		} else if(usbTether != null) {
			settings.setUsbEnabled(false);
			usbTether.stop();
			usbTether = null;
		} else {
			return;
		}
		
		updateNotification();
		updateUsbState();
	}
	
	/**
	 * Notify listeners of the current USB tethering status
	 */
	final void updateUsbState() {
		// 0 means USB tethering is not running.
		broadcastUsbState((usbTether == null ? 0 : usbTether.state.getState()));
	}
	
	private void broadcastBluetoothState(int state) {
		for(int i = callbacks.beginBroadcast(); i > 0; ) {
			try {
				callbacks.getBroadcastItem(--i).onSppState(state);
			} catch(RemoteException e) {}
		}
		callbacks.finishBroadcast();
	}
	
	/**
	 * Store the USB resolver and tell listeners about it
	 */
	static void selectResolver(final Engine engine, final String resolver) {
		engine.settings.setResolver(resolver);
		// status 1 is the "delayed" flag decoded by BellaTor.showResolver, since a change made
		// while USB is in state 2 or 3 does not take effect at once.
		int status = 0;
		if(engine.usbTether != null) {
			// flag the change as delayed while USB is in state 2 or 3
			switch(engine.usbTether.state.getState()) {
				case 2:
				case 3:
					status = 1;
					break;
				default:
					break;
			}
		}
		engine.broadcastResolver(resolver, status);
	}
	
	/**
	 * Tell the SPP connection to enable or disable itself
	 * @param enabled
	 *        Whether or not tethering should be enabled
	 */
	private void setBluetoothEnabled(final boolean enabled) {
		if(enabled) {
			if(bluetoothTether != null) {
				return;
			}
			
			// Codes match showSppStatus: -6 API too old, -5 no adapter, -4 library, -3 permission,
			// -2 rfcomm. Bluetooth is not used below Eclair.
			if(DeviceSettings.getSdkInt() < Build.VERSION_CODES.ECLAIR) {
				broadcastBluetoothState(-6);
				return;
			}
			
			final Object adapter = SppListener.getDefaultAdapter();
			if(adapter == null) {
				broadcastBluetoothState(-5);
				return;
			}
			
			// Try to load the BellaTor native library
			try {
				System.loadLibrary("bellator");
			} catch(UnsatisfiedLinkError e) {
				broadcastBluetoothState(-4);
				return;
			}
			
			try {
				// create the Bluetooth tethering implementation
				bluetoothTether = new SppListener(adapter, statusNotifier, settings, wakeLock);
			} catch(IOException e) {
				broadcastBluetoothState(-2);
				return;
			} catch(final SecurityException e) {
				// missing BLUETOOTH_ADMIN permission
				if(e.getMessage().contains("BLUETOOTH_ADMIN")) {
					broadcastBluetoothState(-3);
					return;
				} else {
					throw e;
				}
			}
			
			settings.setSppEnabled(true);
		} else if(bluetoothTether != null) {
			settings.setSppEnabled(false);
			bluetoothTether.stop();
			bluetoothTether = null;
		} else {
			return;
		}
		
		updateNotification();
		updateBluetoothState();
	}
	
	/**
	 * Get and broadcast the state of the Bluetooth tethering
	 */
	final void updateBluetoothState() {
		int state;
		if(bluetoothTether == null) {
			state = -1;
		} else {
			state = bluetoothTether.getState();
			// In state 2 tethering is torn down and reported as -1 (off). This can stop the whole
			// service when USB is also off.
			if(state == 2) {
				//
				// Disable Bluetooth tethering when the listener reports state 2
				//
				setBluetoothEnabled(false);
				state = -1;
				stopIfIdle();
			}
		}
		
		//
		// Broadcast the state to all listening clients
		//
		broadcastBluetoothState(state);
	}

	/**
	 * startForeground and stopForeground are looked up by reflection. They are absent on old
	 * platforms, where setForeground is used instead. Invocation failures are ignored.
	 */
	private void updateNotification() {
		if(usbTether == null && bluetoothTether == null) {
			if(stopForegroundMethod != null) {
				try {
					stopForegroundMethod.invoke(this, Boolean.TRUE);
				} catch(final InvocationTargetException e) {
				} catch(final IllegalAccessException e) {}
			} else {
				try {
					setForegroundMethod.invoke(this, Boolean.FALSE);
				} catch(final InvocationTargetException e) {
				} catch(final IllegalAccessException e) {}
			}
		} else {
			final int notificationString;
			if(usbTether == null) {
				notificationString = ResourceStrings.status_enabled_spp;
			} else if(bluetoothTether == null) {
				notificationString = ResourceStrings.status_enabled_usb;
			} else {
				notificationString = ResourceStrings.status_enabled_both;
			}
			
			final int detailString = ResourceStrings.status_tip;
			final int icon = DrawableResources.status;
			
			if(startForegroundMethod != null) {
				final PendingIntent launch = PendingIntent.getActivity(
					this, 0,
					new Intent(this, BellaTor.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
					0
				);
				
				final Notification n = new Notification();
				n.icon = icon;
				n.when = 0;
				// when = 0 and an ongoing flag keep the entry persistent with no timestamp
				// ordering.
				n.flags = Notification.FLAG_ONGOING_EVENT;
				n.setLatestEventInfo(this, getText(notificationString), getText(detailString), launch);
				
				try {
					// The string resource id doubles as the notification id, so the id changes
					// with the USB/Bluetooth mix.
					startForegroundMethod.invoke(this, notificationString, n);
				} catch(final InvocationTargetException e) {
				} catch(final IllegalAccessException e) {}
			} else {
				try {
					setForegroundMethod.invoke(this, Boolean.TRUE);
				} catch(final InvocationTargetException e) {
				} catch(final IllegalAccessException e) {}
			}
		}
	}
	
	static void disableUsb(final Engine engine) {
		engine.setUsbEnabled(false);
	}
	
	static void disableBluetooth(final Engine engine) {
		engine.setBluetoothEnabled(false);
	}

	@Override
	public final IBinder onBind(final Intent intent) {
		//
		// Only hand out the binder for the BIND action
		//
		return "bellator.device.Engine.BIND".equals(intent.getAction()) ? binder : null;
	}
	
	@Override public final void onCreate() {
		super.onCreate();
		
		//
		// Get the Settings objects
		//
		settings = new TetherSettings(this);
		
		//
		// Reference CPU wake lock
		//
		wakeLock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BellaTor");
		
		//
		// Start USB and Bluetooth engines if they are enabled
		//
		setUsbEnabled(settings.isUsbEnabled());
		setBluetoothEnabled(settings.isSppEnabled());
	}
	
	@Override public final void onDestroy() {
		//
		// Destroy all listener objects
		//
		callbacks.kill();
		if(usbTether != null) {
			usbTether.stop();
			usbTether = null;
		}
		
		if(bluetoothTether != null) {
			bluetoothTether.stop();
			bluetoothTether = null;
		}
		
		//
		// Disavow access to CPU wake lock
		//
		wakeLock = null;
		
		//
		// Shut down the status notification bar
		//
		updateNotification();
		
		super.onDestroy();
	}
	
	@Override public final void onStart(final Intent i, final int s) {
		handleIntent(i);
	}
	
	@Override public final int onStartCommand(Intent i, int f, int s) {
		handleIntent(i);
		// Sticky, so the system restarts the service, possibly with a null intent, which
		// handleIntent tolerates.
		return START_STICKY;
	}

	public Engine() {
		Method startForegroundHolder, stopForegroundHolder;
		try {
			// Both methods are looked up together. If either is missing, both are null and the
			// setForeground path is used instead.
			startForegroundHolder = Service.class.getMethod("startForeground", new Class[]{ Integer.TYPE, Notification.class });
			stopForegroundHolder = Service.class.getMethod("stopForeground", new Class[]{ Boolean.TYPE });
		} catch(final NoSuchMethodException e) {
			startForegroundHolder = null;
			stopForegroundHolder = null;
		}
		startForegroundMethod = startForegroundHolder;
		stopForegroundMethod = stopForegroundHolder;
		
		Method setForegroundHolder;
		try {
			setForegroundHolder = Service.class.getMethod("setForeground", new Class[]{ Boolean.TYPE });
		} catch(final NoSuchMethodException e) {
			setForegroundHolder = null;
		}
		setForegroundMethod = setForegroundHolder;
	}

}
