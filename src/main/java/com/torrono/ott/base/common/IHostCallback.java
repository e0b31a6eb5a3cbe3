/*
 * Binder interface that delivers a host event, an int code plus a string payload, across
 * processes. Stub is the receiving side: asInterface returns the local object when the binder
 * lives in this process and otherwise wraps it in Proxy. Proxy packs the arguments into a Parcel
 * and makes a synchronous transaction, which Stub.onTransact unpacks in the same order before
 * calling onHostEvent.
 */
package com.torrono.ott.base.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostCallback extends IInterface {

	void onHostEvent(int eventCode, String eventData) throws RemoteException;

	abstract class Stub extends Binder implements IHostCallback {

		private static final String DESCRIPTOR = "com.torrono.ott.base.common.IHostCallback";

		// Construct the stub at attach it to the interface.
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.torrono.ott.base.common.IHostCallback interface, generating a proxy
		 * if needed.
		 */
		public static IHostCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHostCallback))) {
				return ((IHostCallback)iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onHostEvent: {
					// Rejects a call whose interface token is not DESCRIPTOR, the token Proxy
					// writes first.
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					// Arguments are read in the order Proxy writes them: the int first, then the
					// string.
					_arg0 = data.readInt();
					String _arg1;
					_arg1 = data.readString();
					this.onHostEvent(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IHostCallback {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onHostEvent(int eventCode, String eventData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(eventCode);
					_data.writeString(eventData);
					// Flags 0 makes the call synchronous: it waits for the reply, and
					// readException rethrows any exception the receiving side reported.
					remote.transact(Stub.TRANSACTION_onHostEvent, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					// Both parcels come from Parcel.obtain(), so they are recycled even when the
					// transaction throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		static final int TRANSACTION_onHostEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

	}

}
