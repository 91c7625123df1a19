/*
 * Builds and reads a device-description FeedEntry whose fields are stored under numeric keys. The
 * static create factory starts from the four-argument constructor with version 1 and then adds
 * platform and device fields. The getters read keys back with defaults, and toString renders a
 * one-line summary using NA for missing strings.
 */
package com.pelvitec.provisioning;

import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoMessage extends FeedEntry
{	
	// Content types: compressed and encrypted
	private static List<Short> allowedOpcodes = new ArrayList<Short>();

	static
	{
		allowedOpcodes.add(new Short((short) 32));
		allowedOpcodes.add(new Short((short) 64));
		allowedOpcodes.add(new Short((short) 97));
		allowedOpcodes.add(new Short((short) 96));
	}
	
	/**
	 * Keys 6, 102, 103, 7, 112, 8 and 105 are always put, even when the argument is null. imei,
	 * provision, locale, driverVer, ipAddress and clientSoftwareVersion are added only when
	 * non-null, and port only when it is not -1.
	 */
	public static DeviceInfoMessage create(String clientId, String deviceId, List options,
			String msisdn, String os, String platformVersion, String deviceModel, String osVersion,
			String imei, String provision, String locale, String brand, String driverVer, String ipAddress,
			int port, String clientSoftwareVersion, String dataPlanType)
	{
		// The version is fixed at 1 here, so getProtocolVersion on a created message returns 1
		// rather than its default of 3.
		DeviceInfoMessage msg = new DeviceInfoMessage((short) 1, clientId, deviceId, options);

		msg.put(6, os);
		msg.put(102, platformVersion);
		msg.put(103, deviceModel);
		msg.put(7, osVersion);
		msg.put(112, dataPlanType);
		
		if(imei != null)
		{
			msg.put(104, imei);
		}                  

		if (provision != null)
		{
			msg.put(5, provision);
		}
		
		if (locale != null)
		{
			msg.put(106, locale);
		}
		
		msg.put(8, brand);
		
		if (driverVer != null) 
		{
			msg.put(110, driverVer);
		}
		
		msg.put(105, msisdn);
		
		if (ipAddress != null)
		{
			msg.put(107, ipAddress);
		}
		
		if (port != -1)
		{
			msg.put(108, new Integer(port));
		}
		
		if ( clientSoftwareVersion != null )
		{
			msg.put(111, clientSoftwareVersion);
		}
		return msg;
	}	

	/**
	 * Stores the version, client id, device id and connectivity scheme under keys 1, 2, 3 and 200;
	 * getOptions and getIdentity read keys 200 and 3 back.
	 */
	public DeviceInfoMessage(short version, String clientId, String deviceId, List connectivityScheme)
	{
		this.put(1, new Short(version));
		this.put(2, clientId);
		this.put(3, deviceId);
		this.put(200, connectivityScheme);
	}
	
	/**
	 * Wraps an existing FeedEntry so the typed getters below can read its keys.
	 */
	public DeviceInfoMessage(FeedEntry feed)
	{
		super(feed);
	}

	public short getProtocolVersion()
	{
		return getShort(1, (short) 3);
	}

	public String getBrand()
	{
		return getString(152);
	}

	public String getProvisioning()
	{
		return getString(5);
	}

	public String getIdentity()
	{
		return getString(3);
	}

	public List getOptions()
	{
		return getList(200);
	}
	
	/**
	 * Returns 128 when key 154 is absent, so use hasCapability to tell an absent value from a
	 * stored 128.
	 */
	public int getCapabilityLimit()
	{
		return getInt(154, 128);
	}
	
	public boolean hasCapability()
	{
		return contains(154);
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("Brand/provisioning : ").append(getBrand() != null ? getBrand() : "NA").append("/").append((getProvisioning() != null ? getProvisioning() : "NA"));
		b.append(" OS : ").append(getString(6, "NA")).append("/").append(getString(7, "NA"));
		b.append(" Model : ").append(getString(103, "NA"));
		b.append(" IMEI : ").append(getString(104, "NA"));
		b.append(" MSISDN : ").append(getString(105, "NA"));
		b.append(" Locale : ").append(getString(106, "NA"));
		b.append(" IP : ").append(getString(107, "NA"));
		// Port and trigger fall back to 0 when missing, while the string fields fall back to NA.
		b.append(" Port : ").append(getInt(108, 0));
		b.append(" Trigger : ").append(getInt(109, 0));
		b.append(" CSC : ").append(getString(113, "NA"));
		return b.toString();
	}
}
