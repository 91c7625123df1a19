package com.pelvitec.provisioning;

import com.pelvitec.util.ByteUtils;
import app.logging.TagLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/**
 * Address of a transport endpoint, made of a brand, a device id and a code.
 */
public class TransportAddress implements Serializable
{
	private static final TagLogger log = TagLogger.forName("com.pelvitec.transport.Z7TransportAddress");
	
	// Combined brand ID and code
	private int packedId;

	// Device ID
	private int deviceId;

	// Cached string form of the address
	private String text;

	/**
	 * Construct a new empty address
	 */
	public TransportAddress()
	{
		reset();
	}

	/**
	 * Construct a new address with the associated brand ID, device ID, and code.
	 */
	public TransportAddress(int brandId, int deviceId, byte code)
	{
		// Brand fills the upper 24 bits and code the low 8, e.g. brand 0x12, code 0x05 gives
		// 0x1205. The code is masked so a negative byte cannot sign-extend over the brand:
		// (byte)-1 contributes 0xFF, not 0xFFFFFFFF. Brand bits above 24 are shifted out and lost.
		this.packedId = (brandId << 8) | (((int)code) & 0xFF);
		this.deviceId = deviceId;
		this.text = formatText();
	}

	/**
	 * Read an address from a byte array at the given offset.
	 *
	 * @param data   - byte array containing address
	 * @param offset - offset of address
	 */
	public TransportAddress(byte[] data, int offset)
	{
		// Needs 8 bytes from offset: packedId, then deviceId, as writeTo lays them out.
		readFrom(data, offset);
		this.text = formatText();
	}

	/**
	 * Copy constructor
	 */
	public TransportAddress(TransportAddress addr)
	{
		this.packedId = addr.packedId;
		this.deviceId = addr.deviceId;
		this.text = formatText();
	}

	/**
	 * Copy an address, replacing the code
	 */
	public TransportAddress(TransportAddress addr, byte code)
	{
		// Keeps the brand bits and the device id, and replaces only the code byte.
		this.packedId = (addr.packedId & 0xFFFFFF00) | (((int)code) & 0xFF);
		this.deviceId = addr.deviceId;
		this.text = formatText();
	}

	/**
	 * Reset the address to an unused empty state.
	 */
	public void reset()
	{
		packedId = 0;
		deviceId = 0;
		text = null;
	}

	/**
	 * Write the address to a data stream.
	 */
	public void write(DataOutputStream out) throws IOException
	{
		// Same 8-byte order as writeTo and toBytes: packedId first, then deviceId.
		out.writeInt(packedId);
		out.writeInt(deviceId);
	}

	/**
	 * Read the address from a data stream.
	 */
	public void read(DataInputStream in)
	{
		try
		{
			packedId = in.readInt();
			deviceId = in.readInt();
			text = formatText();
		}
		catch(IOException e)
		{
			log.warning("Failed to deserialize", e);

			// The method declares no checked exception, so read failures surface unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Write the address to a byte array at the given offset.
	 */
	public void writeTo(byte[] data, int offset)
	{
		ByteUtils.writeInt(packedId, data, offset);
		ByteUtils.writeInt(deviceId, data, offset + 4);
	}

	/**
	 * Write the address to a new 8 byte array.
	 */
	public byte[] toBytes()
	{
		byte[] data = new byte[8];
		ByteUtils.writeInt(packedId, data, 0);
		ByteUtils.writeInt(deviceId, data, 4);
		return data;
	}

	public void readFrom(byte[] data, int offset)
	{
		packedId = ByteUtils.readInt(data, offset);
		deviceId = ByteUtils.readInt(data, offset + 4);
		text = null;
	}

	/**
	 * Read the address from a byte array at offset 0.
	 */
	public void readFromBytes(byte[] data)
	{
		readFrom(data, 0);
	}

	public boolean equals(Object obj)
	{
		if(obj instanceof TransportAddress)
		{
			TransportAddress addr = (TransportAddress)obj;
			return packedId == addr.packedId && deviceId == addr.deviceId;
		}

		return false;
	}

	public void copyFrom(TransportAddress addr)
	{
		this.packedId = addr.packedId;
		this.deviceId = addr.deviceId;
		this.text = formatText();
	}

	public int getBrand()
	{
		// The shift is arithmetic, so a brand with its top bit set comes back negative, e.g.
		// packedId 0xFFFFFF05 gives -1.
		return packedId >> 8;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setCode(byte code)
	{
		packedId = (packedId & 0xFFFFFF00) | (((int)code) & 0xFF);
		text = null;
	}

	public byte getCode()
	{
		return (byte)(packedId & 0xFF);
	}

	public int hashCode()
	{
		// The code byte is left out of the hash. Addresses differing only in code share a hash,
		// which is consistent with equals. The steps below only mix bits.
		int h = (packedId >> 8) + deviceId;
		h += ~(h << 9);
		h ^= (h >> 14);
		h += (h << 4);
		h ^= (h >> 10);
		return h;
	}

	/**
	 * Test if the transport address corresponds to the same endpoint by testing the brand and device ID.
	 */
	public boolean sameDeviceAs(TransportAddress addr)
	{
		// Unlike equals, this ignores the code byte.
		return (packedId & 0xFFFFFF00) == (addr.packedId & 0xFFFFFF00) && deviceId == addr.deviceId;
	}

	public String toString()
	{
		if(text == null)
		{
			text = formatText();
		}

		return text;
	}

	private String formatText()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Integer.toHexString(getBrand()));
		buffer.append("-").append(Integer.toHexString(getDeviceId()));
		buffer.append("-").append(Integer.toHexString(getCode() & 0xFF));
		return buffer.toString();
	}

	/**
	 * Parses the "brand-device-code" hex form that toString produces. Null input, or a token count
	 * other than three, leaves an all-zero address. A non-hex or empty token makes parseInt throw
	 * NumberFormatException. text stays null until toString formats it.
	 */
	public TransportAddress(String str)
	{
		packedId = 0;
		deviceId = 0;

		if(str == null)
			return;

		// Split into tokens
		String delim = "-";
		String j = str;
		Vector tokens = new Vector();

		// Empty pieces are kept, so "1--2" yields three tokens and then fails on the empty one.
		while(j.indexOf(delim) != -1)
		{
			String token = j.substring(0, j.indexOf(delim));
			tokens.addElement(token);
			j = j.substring(j.indexOf(delim) + delim.length());

		}

		tokens.addElement(j);

		if(tokens.size() != 3)
		{
			return;
		}

		int brand = Integer.parseInt((String)tokens.elementAt(0), 16);
		int device = Integer.parseInt((String)tokens.elementAt(1), 16);
		int code = Integer.parseInt((String)tokens.elementAt(2), 16);
		packedId = (brand << 8) | (code & 0xFF);
		deviceId = device;
	}
}
