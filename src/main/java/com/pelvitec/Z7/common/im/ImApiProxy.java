/*
 * Client-side Binder proxy for the instant messaging interface, where each method turns one Java
 * call into one synchronous transaction on the wrapped IBinder. Every call obtains two pooled
 * Parcels and writes the interface token followed by its arguments in a fixed order. It then
 * transacts with its own code from 1 to 17, rethrows any exception the remote side wrote into the
 * reply, reads any result, and recycles both Parcels in a finally block. The remote implementation
 * must read arguments and write replies in exactly the same order and types, so changing a write
 * sequence or a code breaks the protocol.
 */
package com.pelvitec.Z7.common.im;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ImApiProxy implements ImApi {
	private IBinder remote;

	ImApiProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		// Exposes the wrapped binder unchanged; no new object is created.
		return remote;
	}

	@Override
	public int getStatus(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			// The token goes before any argument so the receiver can verify which interface the
			// call targets; every method here repeats the same string, and it must match the
			// receiver's exactly.
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			// Flag 0 makes this a blocking two-way call: transact returns only after the remote
			// method has run and filled _reply.
			remote.transact(1, _data, _reply, 0);
			// This must run before any result is read: it consumes the reply's status header and
			// rethrows a remote exception here, instead of letting that payload be misread as the
			// int result.
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			// Recycling in finally returns both Parcels to the pool even when transact or
			// readException throws; neither may be touched afterwards.
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int getCount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			remote.transact(2, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setState(int accountId, int state) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeInt(state);
			remote.transact(3, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateSettings(int accountId, boolean availNotifications, boolean showPreview, String ringtone, boolean vibrate, boolean ping) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			// Booleans travel as ints, 1 for true and 0 for false, so the receiver must read an
			// int for each.
			_data.writeInt(availNotifications ? 1 : 0);
			_data.writeInt(showPreview ? 1 : 0);
			// writeString accepts null, so a null ringtone is sent as a null marker rather than
			// throwing; it sits between the two groups of booleans, and the receiver must read it
			// in that position.
			_data.writeString(ringtone);
			_data.writeInt(vibrate ? 1 : 0);
			_data.writeInt(ping ? 1 : 0);
			remote.transact(4, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setNote(int accountId, String note, String email) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(note);
			_data.writeString(email);
			remote.transact(5, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public Z7ImPresence getPresence(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Z7ImPresence _result;
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			remote.transact(6, _data, _reply, 0);
			_reply.readException();
			// The reply starts with a presence flag: 0 means the remote returned null, and any
			// other value means a Z7ImPresence follows and is rebuilt through its CREATOR.
			if (_reply.readInt() != 0) {
				_result = (Z7ImPresence) Z7ImPresence.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int sendMessage(int accountId, int postponeType, String localMessageId, boolean sendEncrypted) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeInt(postponeType);
			_data.writeString(localMessageId);
			_data.writeInt(sendEncrypted ? 1 : 0);
			remote.transact(7, _data, _reply, 0);
			_reply.readException();
			// The int is passed back to the caller uninterpreted.
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void addEntry(int accountId, String messageId, String email) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(messageId);
			_data.writeString(email);
			remote.transact(8, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setAlias(int accountId, String email) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(email);
			remote.transact(9, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean hasItem(int accountId, String messageId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(messageId);
			remote.transact(10, _data, _reply, 0);
			_reply.readException();
			// Any nonzero int is treated as true, so a reply of 1 or of 2 both yield true.
			_result = _reply.readInt() != 0;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setEnabled(int accountId, String messageId, boolean enabled) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(messageId);
			_data.writeInt(enabled ? 1 : 0);
			remote.transact(11, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setToken(String token) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			// No accountId is sent here; the token is the only argument.
			_data.writeString(token);
			remote.transact(12, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void sendData(int accountId, String messageId, byte[] data) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(messageId);
			// writeByteArray stores the length before the bytes and writes a null array as length
			// -1, so the receiver can tell null from empty.
			_data.writeByteArray(data);
			remote.transact(13, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}

	}

	@Override
	public void setActive(boolean active) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			// Like setToken, this sends no accountId, only the flag as 1 or 0.
			_data.writeInt(active ? 1 : 0);
			remote.transact(14, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setFlag(int accountId, String messageId, boolean flag) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeString(messageId);
			_data.writeInt(flag ? 1 : 0);
			remote.transact(15, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}

	}

	@Override
	public void publishMessage(int accountId, int kind, String text1, String text2, String text3, long time, String text4, String text5, String text6, String text7) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			_data.writeInt(accountId);
			_data.writeInt(kind);
			_data.writeString(text1);
			_data.writeString(text2);
			_data.writeString(text3);
			// The time is a long placed between text3 and text4; reading it as an int on the other
			// side would shift every following string.
			_data.writeLong(time);
			_data.writeString(text4);
			_data.writeString(text5);
			_data.writeString(text6);
			_data.writeString(text7);
			remote.transact(16, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void handleBundle(Bundle bundle) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI");
			// A leading 1 or 0 marks whether a Bundle follows, so a null bundle can cross the
			// call; the receiver must read this marker first.
			if (bundle != null) {
				_data.writeInt(1);
				bundle.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(17, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
