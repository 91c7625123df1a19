/*
 * Queues callbacks and result bundles onto a Handler bound to the given Looper, then delivers them
 * on that looper's thread to remote subscribers grouped by client id. register and unregister keep
 * one RemoteCallbackList per client id in a shared map. sendCallback and sendBundle put the client
 * id in Message.what, and handleMessage hands it to dispatch, which picks the matching list, or
 * every list for id 0. buildBundle and fillBundle shape the Bundle payloads that sendBundle
 * carries.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7CallbackFilter;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackIface;
import com.pelvitec.Z7.service.im.ImResult;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Callback Handler worker
 * Protocol Handler posts callbacks to this class, which are further posted to registered subscribers
 * this enables decoupling the subscribers from protocol thread
 */

public class CallbackHandler implements Handler.Callback, EngineBridge
{
	public CallbackHandler(Looper serviceQueue) {
		handler = new Handler(serviceQueue, this);
		clientCallbacks = new HashMap();
	}
	
	@Override
	public void register(Z7ServiceCallbackIface callback, Object filter, int clientId) {
		// The list is created on a client's first registration. The filter is kept as the
		// RemoteCallbackList cookie and read back in deliver.
		RemoteCallbackList list = (RemoteCallbackList) clientCallbacks.get(clientId);
		if (null == list) {
			list = new RemoteCallbackList();
		}
		list.register(callback, filter);
		clientCallbacks.put(clientId, list);			
		
	}
	
	
	@Override
	public void unregister(Z7ServiceCallbackIface callback, int clientId) {
		RemoteCallbackList list = (RemoteCallbackList) clientCallbacks.get(clientId);
		if (null != list) {
			list.unregister(callback);
		}
	}
	
	@Override
	public void sendCallback(Z7ServiceCallback callback, int clientId) {
        // The client id becomes Message.what, which dispatch uses to pick subscribers. Delivery
        // happens later on the looper thread, not on the caller's thread.
        Message.obtain(handler, clientId, callback).sendToTarget();        	
	}

	@Override
	public void sendBundle(Bundle ResultBundle, int clientId) {
        Message.obtain(handler, clientId, ResultBundle).sendToTarget();    	
	}
	
	
    @Override
    public boolean handleMessage(Message message) {
    	dispatch(message, message.what);
        // Returning false lets the Handler go on to its own handleMessage after dispatch.
        return false;
    }	

    @Override
    public Bundle buildBundle(int code, int result) {
    	return fillBundle(code, result, 0, null, null);	
    }

    @Override
    public Bundle fillBundle(int code, int result, int arg2, Object obj, Bundle dataBundle) {
    	
    	// A passed-in bundle is reused and its event-id, result and arg2 keys are overwritten;
    	// otherwise a fresh bundle is made.
    	Bundle reply = (null == dataBundle ? new Bundle() : dataBundle);
    	reply.putInt("event-id", code);
        reply.putInt("result", result);
        reply.putInt("arg2", arg2);
        
        if (null != obj) {
        	if (obj instanceof String) {
            	reply.putString("obj", (String) obj);
        	}
        	else if (obj instanceof Integer) {
        		reply.putInt("obj", (Integer) obj);
        	}
        	else if (obj instanceof Boolean) {
        		reply.putBoolean("obj", (Boolean) obj);
        	}
        	else if (obj instanceof Long) {
        		reply.putLong("obj", (Long) obj);
        	}
        	else if (obj instanceof int[]) {
        		reply.putIntArray("obj", (int []) obj);
        	}
            else if (obj instanceof ImResult) {   
                // ImResult is spread over several keys instead of "obj". Its code goes under
                // account-id, then either its message under user-id or, when there is no message,
                // a non-empty list under changed-roster.
                ImResult imResult = (ImResult)obj; 
                reply.putInt("account-id", imResult.getCode());
                if (imResult.getMessage() != null)
                    reply.putString("user-id", imResult.getMessage());
                else if (imResult.getList() != null && !imResult.getList().isEmpty())
                    reply.putStringArrayList("changed-roster", imResult.getList());
            }
            else if (obj instanceof Parcelable) {
            	reply.putParcelable("obj", (Parcelable) obj);
            }
        }
        
        // Objects of any type not tested above are left out of the bundle.
        return reply;
    }

	public void killAll() {
	      // Id 0 selects every client's list, so every registered callback is killed.
	      List callbackLists = getCallbackLists(0);
	        for (Iterator iter = callbackLists.iterator(); iter.hasNext(); ) {
	            RemoteCallbackList callbacks = (RemoteCallbackList)iter.next();
	            callbacks.kill();
	        }
	}	
	

    private void dispatch(Message message, int clientId) {  
    	Z7Logger.finest("Z7CallbackHandler", "doCallback: Message = " + message + " clientId = " + clientId);
    	
        List callbackLists = getCallbackLists(clientId);
  
        for (Iterator iter = callbackLists.iterator(); iter.hasNext(); ) {
            RemoteCallbackList callbacks = (RemoteCallbackList)iter.next();
            try {
                // Each beginBroadcast must be paired with finishBroadcast, which is why that call
                // sits after the catch rather than inside the try.
                int insts = callbacks.beginBroadcast();
                Z7Logger.finest("Z7CallbackHandler", "found " + insts + " subscribers ");
                for (int i = 0; i < insts; i++) {
                    deliver(message, (Z7ServiceCallbackIface)callbacks.getBroadcastItem(i), callbacks.getBroadcastCookie(i));
                }
            } catch (Exception ex) {
                // An exception from one subscriber ends delivery to the rest of this list, but
                // later lists are still served.
                Z7Logger.finest("Z7CallbackHandler", " remote", ex);
            }


            callbacks.finishBroadcast();
           
        }
    	
    }
    private void deliver(Message message, Z7ServiceCallbackIface target, Object filter) throws RemoteException {
        // A null cookie accepts everything. Otherwise the filter is asked about message.what,
        // which here holds the client id.
        if (filter == null || ((Z7CallbackFilter)filter).accepts(message.what)) {
            // Z7ServiceCallback objects go to registerCallback; any other obj is cast to Bundle.
            if (message.obj instanceof Z7ServiceCallback) {
                target.registerCallback((Z7ServiceCallback)message.obj);
            } else {
                target.deliverBundle((Bundle)message.obj);
            }
        } 
    	
    }
    
    private List getCallbackLists(int clientId) {
    	List callbacks = new ArrayList();
    	
    	// Zero acts as the broadcast id and returns all lists. Any other id yields at most one
    	// list, or none if that id was never registered.
    	if (clientId == 0) {
    		callbacks.addAll(clientCallbacks.values());
    	}
    	else {
    		RemoteCallbackList list = (RemoteCallbackList) clientCallbacks.get(clientId);
    		if (null != list) {
    			callbacks.add(list);
    		}
    	}
    	
    	return callbacks;    	
    }
    
	private Map clientCallbacks; 
	private Handler handler;
}
