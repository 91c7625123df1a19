/*
 * Applies a settings response from the server. A relayless buffer is only logged and reported as
 * OFFLINE. Any other buffer passes its limits to the inherited serviceManager, records each
 * service's state there, and then writes each returned setting value into the configuration for
 * that setting's service.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.mail.service.eas.EasCommandHandler;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.setting.ServiceState;
import com.pelvitec.setting.SettingBuffer;
import com.pelvitec.setting.SettingValue;

import java.util.List;

public class SettingsMediator extends EasCommandHandler {

	public SettingsMediator(ClientContext context, EasAccount AuthInfo, TransportAddress trans) {
		super(context, AuthInfo, trans);
	}

	@Override
	protected Result handleResponse(SettingBuffer rsp) {
		if(rsp.isRelayless()){
			Z7Logger.warning("SDSettingsMediator", "Relayless mediator handling response");
		    return Result.OFFLINE;
		}else {
			logLimits(rsp);
			applyResponse(rsp);
	        applyRequest(rsp);
		}
		return Result.SUCCESS;
	}

	private void logLimits(SettingBuffer rsp) {
		List l = rsp.getLimits();
		serviceManager.setLimits(l);
	}

	/**
	 * Each value goes to the configuration of its own service, together with the flag from
	 * hasFlagBit.
	 */
	private void applyRequest(SettingBuffer rsp) {
		for (short i = 0; i < rsp.getSettingValueCount(); i++) {
			SettingValue setting = rsp.getSettingValue(i);
			getConfiguration(setting.getService()).setValue
					(setting.getInfoType(), setting.getId(), setting.getValue(), hasFlagBit(setting));
		}
	}

	/**
	 * Tests bit 0x40 of the flags, so flags 0x41 give true and 0x01 give false.
	 */
	private boolean hasFlagBit(SettingValue setting)
	{
		return (setting.getFlags() & 0x40) != 0;
	}

	private void applyResponse(SettingBuffer rsp) {
		for (short i = 0; i < rsp.getServiceStateCount(); i++) {
			ServiceState service = rsp.getServiceState(i);
			short serviceiId = service.getServiceId();
			short condition = service.getState();
			serviceManager.setServiceState(serviceiId, condition);
		}
	}

}
