/*
 * Starts the service and binds it with BIND_AUTO_CREATE. On connection it sends its own binder to
 * the service, so the service's callback transactions reach onCallback. callService sends an
 * action and a Bundle as one blocking transaction and reads the Bundle reply. It returns null when
 * unbound or on failure.
 */
package com.talritec.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client of a BaseService: starts and binds it, calls it synchronously and hears its
 * callbacks, which may arrive off the UI thread.
 */
public abstract class BaseClient {
	/**
	 * A main-thread handler that subclasses can use to move callbacks onto the UI thread.
	 */
	protected Handler handler;
	private Context context;
	private Class<?> serviceClass;
	private IBinder service;

	private final Binder callbackBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == BaseService.CALL) {
				String action = data.readString();
				Bundle bundle = data.readBundle(getClass().getClassLoader());
				Bundle result = onCallback(action, bundle);
				// reply is null for one-way transactions, such as those BaseService.callback
				// sends.
				if (reply != null) {
					reply.writeBundle(result);
				}
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder == null) {
				return;
			}
			service = binder;
			Parcel data = Parcel.obtain();
			try {
				data.writeStrongBinder(callbackBinder);
				// Registers the callback binder; no reply is read.
				binder.transact(BaseService.SET_CALLBACK, data, null, 0);
			} catch (RemoteException e) {
				// A failed registration leaves the client unconnected, yet onServiceConnected
				// below still runs.
				service = null;
			} finally {
				data.recycle();
			}
			BaseClient.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			BaseClient.this.onServiceDisconnected();
		}
	};

	public BaseClient(Context context, Class<?> serviceClass) {
		this.context = context;
		this.serviceClass = serviceClass;
		this.handler = new Handler(Looper.getMainLooper());
	}

	protected void startService(Bundle extras) {
		Intent intent = new Intent(context, serviceClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// Starting as well as binding keeps the service running after unbinding, until it is
		// stopped.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	protected boolean isServiceConnected() {
		return service != null;
	}

	/** The service's answer, or null when it is not connected. */
	protected Bundle callService(String action, Bundle params) {
		IBinder target = service;
		if (target == null) {
			return null;
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(action);
			data.writeBundle(params);
			target.transact(BaseService.CALL, data, reply, 0);
			// Rewinds the reply so the Bundle is read from its start.
			reply.setDataPosition(0);
			// This class's loader lets the Bundle unparcel the app's own types.
			return reply.readBundle(getClass().getClassLoader());
		} catch (RemoteException e) {
			return null;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	protected abstract Bundle onCallback(String action, Bundle bundle);

	protected void onServiceConnected() {
	}

	protected void onServiceDisconnected() {
	}
}
