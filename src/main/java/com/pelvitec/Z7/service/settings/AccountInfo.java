package com.pelvitec.Z7.service.settings;

/**
 * Identifiers of the device and its SIM, and whether a SIM is present.
 */
public interface AccountInfo {

	public String getImei();
	public String getImsi();
	public String getMnc();
	public String getMcc();
	public String getMsisdn();
	public boolean hasSim();
}
