/*
 * Defines a one-method Binder callback that hands a result back as three strings: type, code and
 * data. Stub is subclassed on the receiving side and unpacks incoming calls in onTransact. Proxy
 * packs calls on the sending side. Both sides must write and read the interface token and the
 * three strings in the same order.
 */
package com.syrerel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 插件服务回调接口（AIDL 形式）：插件通过它把结果交回应用
 * type: "0" 启动, "1" 状态, "2" 发送, "3" 退出
 */
public interface serviceBack extends IInterface {

	public void callBack(String type, String code, String data) throws RemoteException;

	public static abstract class Stub extends Binder implements serviceBack {
		private static final String DESCRIPTOR = "com.syrerel.service.serviceBack";
		static final int TRANSACTION_callBack = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the binder is in this process, otherwise a proxy. */
		public static serviceBack asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns the attached Stub only when the binder lives in this
			// process, so same-process callers skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof serviceBack) {
				return (serviceBack) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_callBack:
				// enforceInterface rejects a parcel whose token is not DESCRIPTOR. The three reads
				// must follow the Proxy's write order: type, code, data.
				data.enforceInterface(DESCRIPTOR);
				this.callBack(data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements serviceBack {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void callBack(String type, String code, String data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(type);
					_data.writeString(code);
					_data.writeString(data);
					// Flags 0 makes this a two-way call, so the caller blocks until the remote
					// callBack returns.
					mRemote.transact(TRANSACTION_callBack, _data, _reply, 0);
					// Rethrows here any exception the remote side wrote into the reply. The
					// finally block recycles both parcels on success and failure alike.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
