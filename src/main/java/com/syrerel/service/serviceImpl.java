/*
 * Defines the Binder interface through which the app drives a bound plugin service: register a
 * serviceBack callback, query state, send a request or close, the last three taking one string
 * option each. Stub maps each incoming transaction code to one of the four abstract methods. Proxy
 * turns each call into a blocking transact on the remote binder. The callback travels as a live
 * binder, so the service can later call serviceBack.callBack across processes. The shown code
 * enforces no call order itself.
 */
package com.syrerel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 外部插件服务接口（AIDL 形式）：应用绑定插件服务后经它调用插件
 */
public interface serviceImpl extends IInterface {

	/** 注册回调 */
	public void callBack(serviceBack back) throws RemoteException;

	/** 查询状态 */
	public void readyState(String opt) throws RemoteException;

	/** 发送请求 */
	public void action(String opt) throws RemoteException;

	/** 关闭服务 */
	public void close(String opt) throws RemoteException;

	public static abstract class Stub extends Binder implements serviceImpl {
		private static final String DESCRIPTOR = "com.syrerel.service.serviceImpl";
		/**
		 * The four codes are consecutive offsets from FIRST_CALL_TRANSACTION. Stub.onTransact and
		 * Proxy must use the same numbering, or a call lands on the wrong method.
		 */
		static final int TRANSACTION_callBack = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_readyState = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_action = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the binder is in this process, otherwise a proxy. */
		public static serviceImpl asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof serviceImpl) {
				return (serviceImpl) iin;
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
				data.enforceInterface(DESCRIPTOR);
				// The received binder is wrapped by serviceBack.Stub.asInterface. That gives null
				// when null was sent, the local object in-process, or a proxy otherwise.
				this.callBack(serviceBack.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_readyState:
				data.enforceInterface(DESCRIPTOR);
				// The readyState, action and close cases differ only in the method they invoke;
				// each reads exactly one string, matching Proxy.send.
				this.readyState(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_action:
				data.enforceInterface(DESCRIPTOR);
				this.action(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_close:
				data.enforceInterface(DESCRIPTOR);
				this.close(data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements serviceImpl {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void callBack(serviceBack back) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder instead of failing on asBinder.
					_data.writeStrongBinder(back != null ? back.asBinder() : null);
					mRemote.transact(TRANSACTION_callBack, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void readyState(String opt) throws RemoteException {
				send(TRANSACTION_readyState, opt);
			}

			public void action(String opt) throws RemoteException {
				send(TRANSACTION_action, opt);
			}

			public void close(String opt) throws RemoteException {
				send(TRANSACTION_close, opt);
			}

			/**
			 * Shared by readyState, action and close, which differ only in transaction code. The
			 * parcel layout, token then opt, matches the single readString in each of their
			 * onTransact cases.
			 */
			private void send(int code, String opt) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(opt);
					// Flags 0 makes the call two-way: the thread waits until the service's method
					// returns or throws.
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
