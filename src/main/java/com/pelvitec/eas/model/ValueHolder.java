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

	// The sync key under the names that the sync targets and tasks use.

	public String getSyncKey() {
		return getValue();
	}

	public void setSyncKey(String syncKey) {
		setValue(syncKey);
	}

	/**
	 * False while the key is still the initial "0".
	 */
	public boolean hasSyncKey() {
		return !isDefaultValue();
	}
}
