/*
 * Holds a service state as a short identifier and a byte level, and serializes it as a big-endian
 * short followed by one byte, three bytes in all. read consumes the same layout in the same order.
 */
package com.pelvitec.setting;

import app.logging.TagLogger;
import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServiceState {
	private TagLogger logger=TagLogger.forName("com.pelvitec.setting.Z7ServiceState");
	protected short stateId;
	protected byte level;

	public ServiceState() {
		this.stateId = 0;
		this.level = 0;
	}
	
	public ServiceState(short stateId, byte level) {
		this.stateId = stateId;
		this.level = level;
	}
	
	public short getStateId() {
		return stateId;
	}
	
	public byte getLevel() {
		return level;
	}
	
	/**
	 * Returns the same field as getStateId, and getState likewise returns the same field as
	 * getLevel.
	 */
	public short getServiceId() {
		return stateId;
	}

	public byte getState() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public Result write(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);

		Result result = Result.SUCCESS;
		try {
			dout.writeShort(stateId);
			dout.writeByte(level);			
		} catch (IOException ex) {
			logger.warning("error serializing Z7ServiceState",ex);
			result = Result.SERIALIZE_FAILED;
		}
		
		return result;
	}

	/**
	 * If the stream ends after two bytes, stateId is already overwritten while level keeps its old
	 * value, and DESERIALIZE_FAILED is returned.
	 */
	public Result read(InputStream in) {
		DataInputStream din = new DataInputStream(in);

		Result result = Result.SUCCESS;
		try {
			stateId = din.readShort();
			level = din.readByte();			
		} catch (IOException ex) {
			logger.warning("error deserializing Z7ServiceState",ex);
			result = Result.DESERIALIZE_FAILED;
		}
		
		return result;
	}
	
}
