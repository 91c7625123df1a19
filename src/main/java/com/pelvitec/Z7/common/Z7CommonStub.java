/*
 * Server side of the IZ7Common Binder interface: a service subclasses it and implements the
 * interface methods, while onTransact unmarshals each incoming call by transaction code, invokes
 * the matching method and marshals the reply. asInterface lets clients obtain either the local
 * object in the same process or a Z7CommonProxy wrapping a remote binder. Each numbered method
 * call checks the interface token first, then writes a no-exception header before any return
 * values, so the sending side must write arguments and read results in exactly the order used
 * here.
 */
package com.pelvitec.Z7.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallbackStub;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallbackStub;
import com.pelvitec.Z7.common.resources.ResourceId;

import java.util.HashMap;
import java.util.List;

public abstract class Z7CommonStub extends Binder implements IZ7Common
{
	public Z7CommonStub()
	{
		// Registering this object under the descriptor lets queryLocalInterface find it, so
		// in-process callers skip parceling.
		attachInterface(this, "com.pelvitec.Z7.common.IZ7Common");
	}

	public static IZ7Common asInterface(android.os.IBinder obj)
    {
    	if (obj == null)
    		return null;
		
    	// A non-null match means the binder lives in this process and already implements the
    	// interface, so it is returned directly.
    	IInterface iin = obj.queryLocalInterface("com.pelvitec.Z7.common.IZ7Common");
		if (iin != null && iin instanceof IZ7Common)
		{
			return (IZ7Common)iin;			
		}
		
    	return new Z7CommonProxy(obj);    	
    }
	
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException
	{
		boolean result;
		switch (code)
		{
		case 1: // registerCallbackWithFilter
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			
			final IBinder binder = data.readStrongBinder();
			
			final Z7CallbackFilter filter;
			// A zero int means no filter was sent; otherwise the filter follows as parcelable
			// data.
			if (0 != data.readInt())
				filter = (Z7CallbackFilter) Z7CallbackFilter.CREATOR.createFromParcel(data);
			else
				filter = null;
				
			// The strong binder goes through Z7ServiceCallbackStub.asInterface so the
			// implementation receives a callback interface, not a raw IBinder.
			registerCallbackWithFilter(Z7ServiceCallbackStub.asInterface(binder), filter);
			reply.writeNoException();
			result = true;		
			break;
			
		case 2: // registerCallback
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final Z7ServiceCallbackIface callback = Z7ServiceCallbackStub.asInterface(
					data.readStrongBinder());
			registerCallback(callback);
			reply.writeNoException();
			result = true;		
			break;
			
		case 3: // cancel
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			int accountId = data.readInt();
			cancelAccount(accountId);
			reply.writeNoException();
			result = true;
			break;

		case 4: // is_active
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final boolean activeState = isActive();
			reply.writeNoException();
			// Booleans go back as ints, 1 for true and 0 for false; cases 5, 15, 16 and 17 use the
			// same encoding.
			reply.writeInt(activeState ? 1 : 0);
			result = true;
			break;
			
		case 5: // is_connected
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final boolean connectedState = isConnected();
			reply.writeNoException();
			reply.writeInt(connectedState?1:0);
			result = true;
			break;
		
		case 15: // is_ready for service
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final boolean readyState = isReady();
			reply.writeNoException();
			reply.writeInt(readyState?1:0);
			result = true;
			break;
			
		case 16: //is synced for service
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final boolean boolToReturn = isSynced();
			reply.writeNoException();
			reply.writeInt(boolToReturn?1:0);
			result = true;
			break;
		case 17:// is paused for service
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final boolean isPaused = isPaused();
			reply.writeNoException();
			reply.writeInt(isPaused?1:0);
			result = true;
			break;
			
		case 6: // error
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			reportError(data.readInt());
			reply.writeNoException();
			result = true;
			break;
			
		case 7: // fetchValue
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final String key = data.readString();
			final String value = fetchValue(key);
			reply.writeNoException();
			reply.writeString(value);
			result = true;
			break;
			
		case 8: // configure
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			// The two ints become the emailEnabled and imEnabled flags in that order; the
			// accountId variable is reused to hold the int result.
			accountId = configure(0 != data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			reply.writeInt(accountId);
			result = true;
			break;

		case 9: // get state
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final int state = getState();
			reply.writeNoException();
			reply.writeInt(state);
			result = true;
			break;
			
		case 18: // get status
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final int status = getStatus(data.readString());
			reply.writeNoException();
			reply.writeInt(status);
			result = true;
			break;
		
		case 10: // update resources
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			
			// The list is rebuilt with ResourceId.CREATOR, so senders must write it as a typed
			// list of ResourceId.
			List<ResourceId> resources = data.createTypedArrayList(ResourceId.CREATOR);
			updateResources(resources);
			reply.writeNoException();
			result = true;
			break;
			
		case 11: // clear key
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			clearKey(data.readString());
			reply.writeNoException();
			result = true;
			break;
			
		case 12: // registerIds
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final int[] serviceIds = data.createIntArray();
			final AvailableConnectorsCallback asInterface = AvailableConnectorsCallbackStub.asInterface(data.readStrongBinder());
			// The int returned by registerIds is sent back after the no-exception header.
			int num = registerIds(serviceIds, asInterface);
			reply.writeNoException();
			reply.writeInt(num);
			result = true;
			break;
			
		case 13://registerListener
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final String name = data.readString();
			final String version = data.readString();
			final MigrationInfoCallback migrationCallback = MigrationInfoCallbackStub.asInterface(data.readStrongBinder());
			registerListener(name, version, migrationCallback);
			reply.writeNoException();
			result = true;
			break;
			
		case 14://sendRequest
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			final Bundle b;
			// Same presence-flag convention as the filter in case 1: 0 means a null Bundle.
			if (0 != data.readInt())
				b = Bundle.CREATOR.createFromParcel(data);
			else
				b = null;
			int error = sendRequest(b);
			reply.writeNoException();
			reply.writeInt(error);
			// The possibly modified Bundle is written back after the result, flagged 1 or 0, using
			// write flag 1, which is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
			if (b != null)
			{
				reply.writeInt(1);
				b.writeToParcel(reply, 1);
			}
			else
			{
				reply.writeInt(0);
			}
			result = true;
			break;
		case 19:// notifyEventData
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			int evt = data.readInt();
			// readHashMap uses this class's loader to resolve any custom value classes in the map.
			final HashMap<String, String> datas = data.readHashMap(getClass().getClassLoader());
			notifyEventData(evt, datas);
			reply.writeNoException();
			result = true;
			break;
		case 20://notifyEvent
			data.enforceInterface("com.pelvitec.Z7.common.IZ7Common");
			evt = data.readInt();
			String key1 = data.readString();
			String val = data.readString();
			notifyEvent(evt, key1, val);
			reply.writeNoException();
			result = true;
			break;
		// This code is IBinder.INTERFACE_TRANSACTION; it answers with the descriptor and returns
		// directly, without enforceInterface or a no-exception header.
		case 1598968902:
			reply.writeString("com.pelvitec.Z7.common.IZ7Common");
			return true;

		default:
			// Unknown codes fall through to Binder, which handles its built-in transactions and
			// otherwise returns false.
			result = super.onTransact(code, data, reply, flags);
		}// switch

		return result;
	}// onTransact();

}
