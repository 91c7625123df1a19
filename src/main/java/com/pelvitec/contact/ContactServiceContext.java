/*
 * Holds the Android context and the service helpers shared by the contact code, exposed through
 * plain getters. The constructor stores most arguments as given and builds an AlarmRegistrar and
 * an InactivityHandler on the supplied looper; the looper itself is not kept, so it is reachable
 * only through those two helpers.
 */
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

public class ContactServiceContext {
    private final ConfigFactory configFactory;
	private final Context context;
	private final CallbackHandler callbackHandler;
	private final WakeLock wakeLock;
	private final AlarmRegistrar alarmRegistrar;
	private final InactivityHandler inactivityHandler;
	private IntentSender intentSender;
	protected HashMap cache = new HashMap();

	public ContactServiceContext(Context context, ConfigFactory configFactory,
			CallbackHandler callbackHandler, Looper looper,
			WakeLock wakeLock, IntentSender intentSender) {
		this.context = context;
		this.configFactory = configFactory;
		this.callbackHandler = callbackHandler;
		this.wakeLock = wakeLock;
		// The alarm registrar must be built before the inactivity handler, which receives it.
		this.alarmRegistrar = new AlarmRegistrar(looper, context);
		this.inactivityHandler = new InactivityHandler(looper, alarmRegistrar);
		this.intentSender = intentSender;
	}

	/**
	 * Gets the Context
	 *
	 * @return the Context.
	 */
	public Context getContext() {
		return context;
	}

    public ConfigFactory getConfigFactory() {
		return configFactory;
	}

    public CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

    /**
     * Gets the AlarmRegistrar created for this context
     */
    public AlarmRegistrar getAlarmRegistrar() {
		return alarmRegistrar;
	}

    /**
     * Gets the InactivityHandler created for this context
     */
    public InactivityHandler getInactivityHandler() {
		return inactivityHandler;
	}

    /**
     * Gets the wake lock
     *
     * @return wake lock
     */
    public WakeLock getWakeLock() {
		return wakeLock;
	}

	public IntentSender getIntentSender() {
		return intentSender;
	}

}
