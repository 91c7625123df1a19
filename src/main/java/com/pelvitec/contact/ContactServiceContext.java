package com.pelvitec.contact;

import android.content.Context;
import android.os.Looper;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.service.ConfigFactory;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.IntentSender;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.inactivity.InactivityHandler;

import java.util.HashMap;

/**
 * Bundles the Android context and service objects that contact code works with.
 */
public class ContactServiceContext {
    private final ConfigFactory service;
	private final Context context;
	private final CallbackHandler sessionManager;
	private final WakeLock accountStore;
	private final AlarmRegistrar helper;
	private final InactivityHandler dispatcher;
	private IntentSender settings;
	protected HashMap cache = new HashMap();

	public ContactServiceContext(Context context, ConfigFactory service,
			CallbackHandler sessionManager, Looper looper,
			WakeLock accountStore, IntentSender settings) {
		this.context = context;
		this.service = service;
		this.sessionManager = sessionManager;
		this.accountStore = accountStore;
		// The alarm registrar has to exist first, because the inactivity handler is built on it;
		// both use the given looper.
		this.helper = new AlarmRegistrar(looper, context);
		this.dispatcher = new InactivityHandler(looper, helper);
		// Stored as the given ServiceIntentSender and exposed through the wider IntentSender type.
		this.settings = settings;
	}

	/**
	 * Gets the Context
	 *
	 * @return the Context.
	 */
	public Context getContext() {
		return context;
	}

    public ConfigFactory getService() {
		return service;
	}

    public CallbackHandler getSessionManager() {
		return sessionManager;
	}

    /**
     * Gets the AlarmRegistrar created for this context
     */
    public AlarmRegistrar getHelper() {
		return helper;
	}

    /**
     * Gets the InactivityHandler created for this context
     */
    public InactivityHandler getDispatcher() {
		return dispatcher;
	}

    /**
     * Gets the account store
     *
     * @return account store
     */
    public WakeLock getAccountStore() {
		return accountStore;
	}

	public IntentSender getSettings() {
		return settings;
	}

}
