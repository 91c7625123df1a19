/*
 * Connects an account's per-service setting handlers to the SettingsManager base class. Handlers
 * are made by the account and cached by service id, attached to child sinks as the base reports
 * them, and drained into the shared currentMessage buffer by pushSetting when a package is
 * prepared or a single service is sent. Replies come back through onResponseWithCode,
 * onSettingsAck and findResponse. retrySend resends at once, or after a delay on a DelayedResume
 * thread; the last methods forward base-class calls.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.util.ThreadUtils;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingBuffer;
import com.pelvitec.setting.SettingHandler;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.setting.SettingValue;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.List;
import com.pelvitec.provisioning.FilterTransport;

public class Z7ClientSettingsMediator extends com.pelvitec.setting.SettingsManager {

	protected Z7Account account;

	private final ClientContext executor;
	
	private FeedEntry handlerCache; 
	
	public Z7ClientSettingsMediator(ClientContext executor, Z7Account account,
			TransportAddress peerAddress) {
		// The account id is cast to byte for the base class, so ids outside -128 to 127 wrap; for
		// example, 300 becomes 44.
		super((byte) account.getAccountId(), peerAddress);
		this.executor = executor;

		Z7Logger.fine(
				"SDSettingsMediator",
				"SDSettingsMediator: localInstanceId="
						+ (account != null ? Integer.toString(account
								.getAccountId()) : "null") + " peerAddress="
						+ peerAddress);

		this.account = account;

	}

	/**
	 * Handlers are created lazily by account.createSyncer and cached by service id, so every later
	 * call for the same id returns the same handler object that pushSetting and findResponse use.
	 */
	public SettingHandler getSettingHandler(short serviceId) {
		SettingHandler childHandler; 
		if (null == handlerCache) {
			handlerCache = new FeedEntry();
		}

		childHandler = (SettingHandler)handlerCache.get(serviceId);
		if (null == childHandler) {
			childHandler = account.createSyncer(serviceId);
			handlerCache.put(serviceId, childHandler);
		}
		
		return childHandler;
	}

	@Override
	protected void onChildAttached(short serviceId, SettingSink sink) {

		// Service 256 gets both service 0's handler and its own, service 0 gets only its own, the
		// other listed ids get their own, and any other id gets none.
		switch (serviceId) {
		case 0:
			sink.addHandler(getSettingHandler((short)0));
			break;
		case 256:
			// also attaches the handler of service 0, then falls through
			sink.addHandler(getSettingHandler((short)0));
		case 257:
		case 258:
		case 281:
		case 282:
		case 283:
		case 284:
			sink.addHandler(getSettingHandler(serviceId));
			break;
		default:
			break;
		}
	}

	/*
	 * Prepares an empty SettingsPackage and then assembles actual data in the
	 * pushSetting
	 */
	public Result prepareSettingsPackage(boolean initialSend, boolean flag258) {
		// The buffer is reused while it exists, so settings added by earlier calls stay in the
		// same package.
		if (currentMessage == null) {
			currentMessage = new SettingBuffer();
		}
		for (short s : (List<Short>) Z7Account.SERVICE_IDS) {
			byte state = getServiceState(s);
			// A state of -1 leaves the service out of the package; service 0's settings are pushed
			// afterwards regardless of its state.
			if (state != -1) {
				currentMessage.addServiceState(s, state);
				pushSetting(s);
			}
		}
		pushSetting((short)0);
		if (initialSend) {
			currentMessage.addSetting(new Setting((short)0, 0, 0x10), (Boolean)true,
					(short)0);
		}

		if(flag258){
			currentMessage.addSetting(new Setting((short)258, 0, 4), Boolean.TRUE, (short) 0);
		}

		return Result.OK;
	}

	public void sendSettings(short serviceId) {
		if (currentMessage == null) {
			currentMessage = new SettingBuffer();
		}
		pushSetting(serviceId);

	}
	
	private void pushSetting(short serviceId){
        // Single-element arrays serve as out-parameters for the handler calls. They are cleared
        // before each setting, so one setting's value cannot carry over to the next.
        Object[] flaggedValue = new Object[1];
        short[] flags = new short[1];
        Object[] value = new Object[1];
        Object[] extra = new Object[1];
        getChildNode(serviceId);
        SettingHandler settingsList = getSettingHandler(serviceId);
        if (settingsList != null) {
            Object[] settingValues = settingsList.values();
            for (int i = 0; i < settingValues.length; i++) {
                flaggedValue[0] = null;
                extra[0] = null;
                value[0] = null;
                flags[0] = (short) 0;
                // The flagged form and the plain value are requested separately, and each is added
                // only when its own call succeeds.
                if (Result.succeeded(settingsList.applyAllFlags((Setting) settingValues[i], flaggedValue, flags))) {
                    currentMessage.addSetting((Setting) settingValues[i], flaggedValue[0], flags[0]);
                }
               
                if (Result.succeeded(settingsList.applyAll((Setting) settingValues[i], value, extra))) {
                    currentMessage.addSettingValue((Setting) settingValues[i], value[0], extra[0]);
                }
            }
        }
	}  
    
    @Override
    protected Result retrySend(int waitInterval) {
        Result status;
        // A positive interval defers the send to a DelayedResume thread and reports PENDING; zero
        // or less sends at once and returns that send's result.
        if (waitInterval > 0) {
            // we have to send the next settings package after specified waitInterval milliseconds
            Z7Logger.fine("SDSettingsMediator", "Resuming settings package sending in " + waitInterval + "ms");
            // Wait interval, and then send next settings package
            ThreadUtils.startThread(new DelayedResume(this, waitInterval), "SDSetM");
            status = Result.PENDING;
        } else {
            // Send next settings package immediately
            status = sendNextRequest();
        }
        return status;
    }

	public SettingValue findResponse(Setting setting) {
		Object[] valueOut = new Object[1];
		short[] flagOut = new short[1];

		// searches all cached handlers for the one that owns the setting
		if (handlerCache != null) {
			// The first cached handler that reports owning the setting supplies its value and
			// flag; with no cache or no owner the result is null. Each cached handler must be a
			// SettingsStorageHandler, or the cast throws.
			for (int i = 0; i < handlerCache.size(); i++) {
				SettingsStorageHandler h = (SettingsStorageHandler) handlerCache.valueAt(i);
				if (h != null && h.hasSetting(setting)) {
					h.readValue(setting, valueOut, flagOut);
					return new SettingValue(setting.getContentType(), setting.getContext(),
							setting.getProperty(), valueOut[0], flagOut[0]);
				}
			}
		}
		return null;
	}

	@Override
	public void onResponseWithCode(TransportAddress address, Object settingsPackage, byte nackReason) {
		super.onResponseWithCode(address, settingsPackage, nackReason);
		// For NACK reason 19, the case logged as a connection loss during activation, every
		// service in the failed package is removed from the account's active states, and the
		// account refreshes its service states each time.
		if (nackReason == 19) {
			SettingBuffer message = (SettingBuffer) settingsPackage;
			int count = message.getServiceCount();
			if (count > 0) {
				Z7Logger.warning("SDSettingsMediator",
						"Connection was lost during service activation. Removing the active request "
								+ nackReason);
				for (int i = 0; i < count; i++) {
					account.getActiveStates().remove(
							Short.valueOf(message.getService((short)i).getServiceId()));
					account.updateServiceStatesFromExternal();
				}
			}
		}
	}

	public void onSettingsAck(short serviceId, byte state, boolean isAck) {
		// The base class's answer is kept for getStatus. An acknowledged move of service 257 to
		// state 1 also queues a 257 setting with an empty list in the current package.
		status = super.requestServiceState(serviceId, state);

		// request service config data
		if (serviceId == 257 && state == 1
				&& isAck) {

			Setting setting = new Setting((short) 257,
					0,
					 9);
			currentMessage.addSetting(setting, new ArrayList(), (short)0);
		}
	}

	/** Result of the last service state request (onSettingsAck). */
	private Result status = Result.SUCCESS;

	/**
	 * This is SUCCESS until the first acknowledgement arrives.
	 */
	public Result getStatus() {
		return status;
	}

	// The manager's calls under the names that Z7Account uses.

	public Result setTransport(String name, FilterTransport transport) {
		return start(name, transport);
	}

	public void setAccount(Z7Account account) {
		setStateManager(account);
	}

	public Result resetPending() {
		return flushServices();
	}

	public Result beginBatch() {
		return sendPendingValues();
	}

	public SettingSink getSettingSink(short serviceId) {
		return getChildNode(serviceId);
	}

	public void setAddress(TransportAddress peer) {
		setPeer(peer);
	}
}
