package com.pelvitec.Z7.api.system;

/** 
 * Holder for system-level connection settings
 */
public class ConnectionSettings
{
	/**
	 * All fields are final and set only in the constructor, so an instance never changes after
	 * creation.
	 */
	private final String m_brand;

	private final String m_relayHost;

	private final int m_relayPort;

	private final String m_gsdAddress;

	private final boolean m_gsdEnabled;

	public ConnectionSettings(String brand, String relayHost, int relayPort, String gsdAddress, boolean gsdEnabled)
	{
		m_brand = brand;
		m_relayHost = relayHost;
		m_relayPort = relayPort;
		m_gsdAddress = gsdAddress;
		m_gsdEnabled = gsdEnabled;
	}

	public String getBrandId()
	{
		return m_brand;
	}

	public String getGsdAddress()
	{
		return m_gsdAddress;
	}

	public String getRelayAddress()
	{
		return m_relayHost;
	}

	public int getRelayPort()
	{
		return m_relayPort;
	}

	public boolean isServiceDiscoveryEnabled()
	{
		return m_gsdEnabled;
	}
	
	/**
	 * Whether brand, relay host and a positive relay port are all set.
	 */
	public boolean isSet()
	{
		// A port of 0 or -1 counts as unset. The GSD address and flag play no part in this check.
		return m_brand != null && m_relayHost != null && m_relayPort > 0;
	}

	/** The name ClientApplication calls isSet by. */
	public boolean isConfigured()
	{
		return isSet();
	}
}
