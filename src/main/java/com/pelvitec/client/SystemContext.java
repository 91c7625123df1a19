package com.pelvitec.client;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.service.ConfigurationManager;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.Z7CallbackHandler;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.account.AccountIdManager;
import com.pelvitec.Z7.service.persistence.ANPersistenceCore;
import com.pelvitec.Z7.service.persistence.PersistenceCore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.task.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * System scoped context
 */
public class SystemContext {
	
    private final static String TAG = "SystemContext";

    // The account id manager
    private AccountIdManager m_accountIdManager;

    // The core context
    private CoreContext m_context;
    
    /** Persistence store handles*/
	protected HashMap<String, PersistenceCore> m_stores = new HashMap<String, PersistenceCore>();
	
	//The handler associated with this context.
	private final Handler m_handler;

    /**
     * Context constructor
     * @param context
     * @param handler
     */
    public SystemContext(CoreContext context, Handler handler) {
        // Most getters delegate to the core context, so they return whatever it holds when called.
        m_context = context;
        m_handler = handler;

        // The account id manager is built once here from the Android context and lives as long as
        // this object.
        m_accountIdManager = new AccountIdManager(context.getContext());
    }

    /**
     * Returns next account id
     * @return next account id 
     */
    public int getNextAccountId() {
        return m_accountIdManager.getNextAccountId();
    }

    /**
     * Returns Android context
     * @return Android context
     */
    public Context getContext() {
        return m_context.getContext();
    }

    /**
     * Returns configuration manager
     * @return configuration manager
     */
    public ConfigurationManager getConfigurationManager() {
        return m_context.getConfigurationManager();
    }

    /**
     * Returns callback handler
     * @return callback handler
     */
    public Z7CallbackHandler getCallbackHandler() {
        return m_context.getCallbackHandler();
    }

    /**
     * Returns event broadcaster
     * @return event broadcaster
     */
    public EventBroadcaster getEventBroadcaster() {
        return m_context.getEventBroadcaster();
    }

    /**
     * Returns alarm registry
     * @return alarm registry
     */
    public AlarmRegister getAlarmRegistry() {
        return m_context.getAlarmRegistry();
    }

	public InactivityHandler getInactivityHandler() {
		return m_context.getInactivityHandler();
	}

	/**
	 * Returns the handler given to the constructor, not one taken from the core context.
	 */
	public Handler getServiceHandler() {
		return m_handler;
	}

	/**
	 * Returns the same owner as getWakelockOwner.
	 */
	public Z7Service.WakelockOwner getWakeLockOwner() {
		return m_context.getWakelockOwner();
	}

	/**
	 * Returns true whenever no exception is thrown. No sent or delivery intents are passed, so
	 * failures after hand-off are not reported.
	 */
	public boolean sendSMS(String number, String message) {

		SmsManager sms = SmsManager.getDefault();

		ArrayList<String> messageParts = sms.divideMessage(message);
		// divideMessage decides the split. A single part goes out as a plain text message.
		if (messageParts.size() == 1) {
			// short SMS
			sms.sendTextMessage(number, null, message, null, null);
		} else {
			sms.sendMultipartTextMessage(number, null, messageParts, null, null);
		}

		return true;

	}

	public Z7Service.WakelockOwner getWakelockOwner() {
		return m_context.getWakelockOwner();
	}

	/**
	 * Get a core persistence store, creating it if it doesn't exist yet.
	 * 
	 * @param namespace
	 *            Namespace of store to get
	 * @param id
	 *            Id of store
	 * @return The store
	 */
	public PersistenceCore getStore(int namespace, int id) {

		// Stores are keyed by the name from PersistenceCore.getName, so equal namespace and id
		// always map to one store.
		String storeName = PersistenceCore.getName(namespace, id);
		// The lock makes the lookup and insert atomic, so concurrent callers never create two
		// stores for one name. Code that touches m_stores directly should lock on it as well.
		synchronized (m_stores) {

			PersistenceCore ps = (PersistenceCore) m_stores.get(storeName);
			if (ps == null) {

				ps = new ANPersistenceCore(m_context.getContext(), namespace, id);
				m_stores.put(storeName, ps);

				if (Z7Logger.isLoggable(Level.FINE)) {

					Z7Logger.log(Level.FINE, TAG, "Store created and added." + storeName);
				}
			}
			return ps;
		}
	}

}
