/*
 * Extends a setting key with optional min and max bounds of any object type, serialized after the
 * ten-byte key through a Serializer, so a read takes key, then min, then max.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingLimits extends Setting {
	Object min = null;
	Object max = null;

	public SettingLimits() {
	}

	public SettingLimits(short contentType, int context, int property) {
		super(contentType, context, property);
	}
	
	public SettingLimits(short contentType, int context, int property, Object min, Object max) {
		super(contentType, context, property);
		this.min = min;
		this.max = max;
	}

	public Object getMin() {
		return min;
	}

	public void setMin(Object min) {
		this.min = min;
	}

	public Object getLowLimit() {
		return min;
	}

	public Object getHighLimit() {
		return max;
	}

	public Object getMax() {
		return max;
	}

	public void setMax(Object max) {
		this.max = max;
	}

	/**
	 * Bounds are written only when the key was written successfully, so a failed key write returns
	 * its failure with no bounds; an IOException from the Serializer becomes SERIALIZE_FAILED.
	 */
	public Result write(OutputStream out) {
		Serializer ser = new Serializer(out);

		Result result = Result.SUCCESS;
		try {
			result = super.write(out);
			if (Result.isSuccess(result)) {
				ser.writeObject(min);
				ser.writeObject(max);
			}
		} catch (IOException ex) {
			log.warning("error serializing Z7SettingLimits",ex);
			result = Result.SERIALIZE_FAILED;
		}
		
		return result;
	}

	/**
	 * Mirrors write: min and max are read only after the key reads cleanly, and otherwise keep
	 * their previous values.
	 */
	public Result read(InputStream in) {
		Serializer ser = new Serializer(in);

		Result result = Result.SUCCESS;
		try {
			result = super.read(in);
			if (Result.isSuccess(result)) {
				min = ser.readObject();	
				max = ser.readObject();				
			}
		} catch (IOException ex) {
			log.warning("error serializing Z7SettingLimits",ex);
			result = Result.DESERIALIZE_FAILED;
		}
		
		return result;
	}


}
