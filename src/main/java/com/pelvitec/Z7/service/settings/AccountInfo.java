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

	/** The device's own number. */
	default String getPhoneNumber() { return getMsisdn(); }

	/** The SIM's operator: MCC followed by MNC. */
	default String getProviderId() { return getMcc() + getMnc(); }
}
