/*
 * Receiving side of the ImApi Binder interface: a subclass implements the ImApi methods, and
 * onTransact decodes each incoming Parcel by transaction code, calls the matching method and
 * writes the reply. asInterface hands back the object itself when the binder lives in this
 * process, and otherwise wraps the binder in ImApiProxy. Each case checks the interface token,
 * reads arguments in a fixed order, and writes the no-exception marker and then any result. The
 * transaction numbers, the descriptor string and the argument order together form the wire format
 * that the sending side must match.
 */
package com.pelvitec.Z7.common.im;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

////////////////////////////////////////////////////////////////////////////////////
// 
// Stub of INSTANT MESSAGING SERVICE API class
//
////////////////////////////////////////////////////////////////////////////////////
public abstract class ImApiStub extends Binder implements ImApi {

  /**
   * This is the token the caller writes first and enforceInterface checks; queryLocalInterface
   * also matches it, so changing it breaks every existing caller.
   */
  private static final String DESCRIPTOR = "com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI";

  /**
   * Codes are numbered from FIRST_CALL_TRANSACTION in this order, not in the interface's method
   * order; renumbering changes which method a sender's code reaches.
   */
  private static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
  private static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 1;
  private static final int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION + 2;
  private static final int TRANSACTION_updateSettings = IBinder.FIRST_CALL_TRANSACTION + 3;
  private static final int TRANSACTION_setNote = IBinder.FIRST_CALL_TRANSACTION + 4;
  private static final int TRANSACTION_getPresence = IBinder.FIRST_CALL_TRANSACTION + 5;
  private static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 6;
  private static final int TRANSACTION_addEntry = IBinder.FIRST_CALL_TRANSACTION + 7;
  private static final int TRANSACTION_setAlias = IBinder.FIRST_CALL_TRANSACTION + 8;
  private static final int TRANSACTION_hasItem = IBinder.FIRST_CALL_TRANSACTION + 9;
  private static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 10;
  private static final int TRANSACTION_setToken = IBinder.FIRST_CALL_TRANSACTION + 11;
  private static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION + 12;
  private static final int TRANSACTION_setActive = IBinder.FIRST_CALL_TRANSACTION + 13;
  private static final int TRANSACTION_setFlag = IBinder.FIRST_CALL_TRANSACTION + 14;
  private static final int TRANSACTION_publishMessage = IBinder.FIRST_CALL_TRANSACTION + 15;
  private static final int TRANSACTION_HANDLE_BUNDLE = IBinder.FIRST_CALL_TRANSACTION + 16;

  public static ImApi asInterface(IBinder obj) {
    // A null binder gives null rather than a proxy.
    if (obj == null) {
      return null;
    }
    // attachInterface in the constructor registers this object, so an in-process binder returns
    // itself here and calls skip parceling altogether.
    IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
    if (iin != null && iin instanceof ImApi) {
      return (ImApi)iin;
    }
    // A remote binder gets a new ImApiProxy on each call.
    return new ImApiProxy(obj);
  }

  public ImApiStub() {
    attachInterface(this, DESCRIPTOR);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

    switch (code) {
      case TRANSACTION_setAlias:
        // enforceInterface throws SecurityException if the Parcel's token differs from DESCRIPTOR,
        // before any argument is read.
        data.enforceInterface(DESCRIPTOR);
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        setAlias(_arg0, _arg1);
        // writeNoException comes before any result so that the caller's readException sees success
        // first; void methods write nothing else.
        reply.writeNoException();
        return true;
      case TRANSACTION_setToken:
        data.enforceInterface(DESCRIPTOR);
        String _arg0_2 = data.readString();
        setToken(_arg0_2);
        reply.writeNoException();
        return true;
      case TRANSACTION_setFlag:
        data.enforceInterface(DESCRIPTOR);
        int _arg0_3 = data.readInt();
        String _arg1_3 = data.readString();
        // Booleans travel as ints, and any nonzero value means true.
        boolean _arg2 = (0 != data.readInt());
        setFlag(_arg0_3, _arg1_3, _arg2);
        reply.writeNoException();
        return true;
      case TRANSACTION_getStatus: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_4 = data.readInt();
        int _res_4 = getStatus(_arg0_4);
        reply.writeNoException();
        reply.writeInt(_res_4);
        return true;
      }
      case TRANSACTION_setState:
        data.enforceInterface(DESCRIPTOR);
        int _arg0_5 = data.readInt();
        int _arg1_5 = data.readInt();
        setState(_arg0_5, _arg1_5);
        reply.writeNoException();
        return true;
      case TRANSACTION_sendData: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_6 = data.readInt();
        String _arg1_6 = data.readString();
        // createByteArray reads a length and then the bytes, and it yields null when the sender
        // wrote a null array.
        byte[] _arg2_6 = data.createByteArray();
        sendData(_arg0_6, _arg1_6, _arg2_6);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_publishMessage: {
        data.enforceInterface(DESCRIPTOR);
        // Ten values are read in interface order: capCode and videoMode as ints, three id strings,
        // the long send time, and then type, typeOther, body and messageId.
        int _arg0_7 = data.readInt();
        int _arg1_7 = data.readInt();
        String _arg2_7 = data.readString();
        String _arg3_7 = data.readString(); 
        String _arg4_7 = data.readString();
        long _arg5_7 = data.readLong();
        String _arg6_7 = data.readString();
        String _arg7_7 = data.readString();
        String _arg8_7 = data.readString();
        String _arg9_7 = data.readString();
        publishMessage(_arg0_7, _arg1_7, _arg2_7, _arg3_7, _arg4_7, _arg5_7, _arg6_7, _arg7_7, _arg8_7, _arg9_7);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_updateSettings: {
        data.enforceInterface(DESCRIPTOR);
        // Read order matches the updateSettings parameters: an int, two booleans, the sound
        // string, and two more booleans.
        int _arg0_8 = data.readInt();
        boolean _arg1_8 = (0 != data.readInt());
        boolean _arg2_8 = (0 != data.readInt());
        String _arg3_8 = data.readString();
        boolean _arg4_8 = (0 != data.readInt());
        boolean _arg5_8 = (0 != data.readInt());
        updateSettings(_arg0_8, _arg1_8, _arg2_8, _arg3_8, _arg4_8, _arg5_8);
        reply.writeNoException();

        return true;
      }
      case TRANSACTION_getCount: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_9 = data.readInt();
        int _res_9 = getCount(_arg0_9);
        reply.writeNoException();
        reply.writeInt(_res_9);
        return true;
      }
      case TRANSACTION_setEnabled: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_10 = data.readInt();
        String _arg1_10 = data.readString();
        boolean _arg2_10 = (0 != data.readInt());
        setEnabled(_arg0_10, _arg1_10, _arg2_10);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_addEntry: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_11 = data.readInt();
        String _arg1_11 = data.readString();
        String _arg2_11 = data.readString();
        addEntry(_arg0_11, _arg1_11, _arg2_11);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_setNote: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_12 = data.readInt();
        String _arg1_12 = data.readString();
        String _arg2_12 = data.readString();
        setNote(_arg0_12, _arg1_12, _arg2_12);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getPresence: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_13 = data.readInt();
        Z7ImPresence _res = getPresence(_arg0_13);
        reply.writeNoException();
        // A leading 1 or 0 tells the reader whether a Z7ImPresence follows, so a null result
        // arrives as null; PARCELABLE_WRITE_RETURN_VALUE marks the write as a return value.
        if (_res != null) {
          reply.writeInt(1);
          _res.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_sendMessage: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_14 = data.readInt();
        int _arg1_14 = data.readInt();
        String _arg2_14 = data.readString();
        boolean _arg3_14 = (0 != data.readInt());
        int _res_14 = sendMessage(_arg0_14, _arg1_14, _arg2_14, _arg3_14);
        reply.writeNoException();
        reply.writeInt(_res_14);
        return true;
      }
      case TRANSACTION_hasItem: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0_15 = data.readInt();
        String _arg1_15 = data.readString();
        boolean _res_15 = hasItem(_arg0_15, _arg1_15);
        reply.writeNoException();
        // The boolean result is sent as 1 or 0.
        reply.writeInt(_res_15 ? 1 : 0);
        return true;
      }
      case TRANSACTION_setActive: {
        data.enforceInterface(DESCRIPTOR);
        boolean _res_16 = (0 != data.readInt());
        setActive(_res_16);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_HANDLE_BUNDLE: {
        data.enforceInterface(DESCRIPTOR);
        Bundle args = null;
        // This mirrors the presence flag: 0 means the sender passed a null Bundle, and a nonzero
        // value means a Bundle parcel follows.
        if (0 != data.readInt()) {
          args = Bundle.CREATOR.createFromParcel(data);
        }
        else
          args = null;
        handleBundle(args);
        reply.writeNoException();
        return true;
      }
      // INTERFACE_TRANSACTION asks which interface this binder implements, and the descriptor is
      // returned without an interface check.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
    }
    // Unknown codes go to Binder's default handling, which answers only its own system
    // transactions and otherwise returns false.
    return super.onTransact(code, data, reply, flags);
  }
}
