package com.talritec.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A service that BaseClient calls: each call is an action name with a Bundle, answered with a
 * Bundle, and the service reports back to the bound client through callback.
 */
public abstract class BaseService extends Service {
	static final int CALL = IBinder.FIRST_CALL_TRANSACTION;
	static final int SET_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 1;

	private IBinder client;

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == SET_CALLBACK) {
				client = data.readStrongBinder();
				return true;
			}
			if (code == CALL) {
				String action = data.readString();
				Bundle params = data.readBundle(getClassLoader());
				reply.writeBundle(onCall(action, params));
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected abstract Bundle onCall(String action, Bundle params);

	/** Tells the bound client; nothing happens when no client is bound. */
	protected void callback(String action, Bundle bundle) {
		IBinder target = client;
		if (target == null) {
			return;
		}
		Parcel data = Parcel.obtain();
		try {
			data.writeString(action);
			data.writeBundle(bundle);
			target.transact(CALL, data, null, IBinder.FLAG_ONEWAY);
		} catch (RemoteException e) {
			client = null;
		} finally {
			data.recycle();
		}
	}
}
