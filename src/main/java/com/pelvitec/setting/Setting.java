/*
 * Identifies one setting by a content type, a context and a property, and writes them as a short
 * and two ints, ten big-endian bytes, which read takes back in the same order. Equality and
 * hashing use all three fields, so instances can serve as map keys. getService, getInfoType and
 * getId return the same three fields under other names.
 */
package com.pelvitec.setting;

import app.logging.TagLogger;
import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Setting {
    protected TagLogger log=TagLogger.forClass(getClass());
	private short contentType;
	private int context;
	private int property;
	
	public Setting() {
		this.contentType = 0;
		this.context = 0;
		this.property = 0;
	}
	
	public Setting(short contentType, int context, int property) {
		this.contentType = contentType;
		this.context = context;
		this.property = property;
	}
	
	public short getContentType() {
		return contentType;
	}

	public int getContext() {
		return context;
	}

	public int getProperty() {
		return property;
	}

	public short getService() {
		return contentType;
	}

	public int getInfoType() {
		return context;
	}

	public int getId() {
		return property;
	}

	public Result write(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);

		Result result = Result.SUCCESS;
		try {
			dout.writeShort(contentType);
			dout.writeInt(context);
			dout.writeInt(property);			
		} catch (IOException ex) {
			log.warning("error serializing Z7Setting",ex);
			result = Result.SERIALIZE_FAILED;
		}
		
		return result;
	}

	public Result read(InputStream in) {
		DataInputStream din = new DataInputStream(in);

		Result result = Result.SUCCESS;
		try {
			contentType = din.readShort();
			context = din.readInt();
			property = din.readInt();
		} catch (IOException ex) {
			log.warning("error deserializing Z7Setting",ex);
			result = Result.DESERIALIZE_FAILED;
		}
		
		return result;
	}
	
	/**
	 * Weighted sum of the three fields, wrapping on int overflow. Example: content 1, context 2
	 * and property 3 give 3 + 26 + 69 = 98.
	 */
	public int hashCode() {
		return contentType*3 + context*13 + property*23;
	}
	
	/**
	 * Any Setting subclass matches on the three key fields alone, so a SettingValue and a
	 * SettingLimits with the same key compare equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Setting))
			return false;

		Setting f = (Setting)o;
		return (contentType == f.getContentType()
			&& context == f.getContext()
			&& property == f.getProperty());
	}

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Z7Setting[content=").append(contentType).append(",context="+context+",property="+property).append("]");
        return sb.toString();
    }
	
}
