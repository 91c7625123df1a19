package com.pelvitec.eas.model;

public class ValueHolder {
	
	/**
	 * This is shared and mutable. isDefaultValue compares against it when called, so changing it
	 * affects every holder.
	 */
	public static String defaultValue="0";
	protected String value;
	
	public ValueHolder() {
		super();
		setValue(defaultValue);
	}

	public String getValue() {
		return value;
	}
	
	public static String valueOrDefault(ValueHolder holder) {
		// A null holder yields the current default "0".
		return holder!=null?holder.getValue():defaultValue;
	}
	
	public boolean isDefaultValue() {
		// A null value never counts as default.
		return defaultValue.equals(getValue());
	}
	
	public void setValue(String lastSyncKey) {
		this.value = lastSyncKey;
	}
}
