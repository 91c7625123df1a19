/*
 * Pairs a setting key with a value of any type and a short of flags, written as the ten-byte key,
 * the value through a Serializer, then the flags short. describe returns a placeholder when flag
 * bit 0x80 is set and a masked form of the value otherwise.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingValue extends Setting {
	Object value = null;
	short flags = 0;

	public SettingValue() {
	}

	public SettingValue(short contentType, int context, int property) {
		super(contentType, context, property);
	}
	
	public SettingValue(short contentType, int context, int property, Object value, short flags) {
		super(contentType, context, property);
		this.value = value;
		this.flags = flags;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public short getFlags() {
		return flags;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public Result write(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		Serializer ser = new Serializer(out);
		
		Result result = Result.SUCCESS;
		try {
			result = super.write(out);
			ser.writeObject(value);
			dout.writeShort(flags);
		} catch (IOException ex) {
			log.warning("error serializing Z7SettingValue",ex);
			result = Result.SERIALIZE_FAILED;
		}
		
		return result;
	}

	/**
	 * Reads the fields in the order write produced them: key, value, flags.
	 */
	public Result read(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		Serializer ser = new Serializer(in);
		
		Result result = Result.SUCCESS;
		try {
			result = super.read(in);
			value = ser.readObject();	
			flags = din.readShort();
		} catch (IOException ex) {
			log.warning("error deserializing Z7SettingValue",ex);
			result = Result.DESERIALIZE_FAILED;
		}
		
		return result;
	}

	public String describe() {
		
		/* never write out confidential flagged settings */
		if ((flags & 0x80) != 0) {
			return "<confidential>";
		}
		
		/* return masked value */
		return mask(value);
	}
	
	public String getDisplayValue() {
		return describe();
	}

	public static String format(Object obj) {
		return mask(obj);
	}

	/**
	 * Strings of up to 11 characters pass unchanged. Longer ones keep their first 8 and last 3
	 * characters, with one asterisk for each character between, so the length is preserved.
	 * Example: "ABCDEFGHIJKLMN" (14 characters) becomes "ABCDEFGH***LMN". Null yields "<null>".
	 */
	public static String mask(Object obj) {
		if (obj == null) {
			return "<null>";
		}
		
		String value = obj.toString();
		
		if (value.length() > 11) {
			StringBuffer sb = new StringBuffer();
			sb.append(value.substring(0,8));
		
			for(int i=0;i<(value.length()-11);i++)
				sb.append("*");
		
			sb.append(value.substring(value.length()-3,value.length()));
			value = sb.toString();
		}
		
		return value;
	}
}
