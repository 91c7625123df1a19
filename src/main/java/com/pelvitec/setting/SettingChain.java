/*
 * Binds one content type to a stack of handlers and a store. putValue buffers entries until flush
 * passes the buffer to the store. getValue prefers the store's pending value and otherwise asks
 * the handlers, as dispatch does for writes. setStore must be called before flush or getValue,
 * since both use the store.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
import java.util.ArrayList;
import java.util.List;

class SettingChain implements SettingSink {
	protected SettingsManager store;
	protected SettingBuffer pending;
	protected short type;
	
	protected List handlers;

	protected SettingChain(short contentType) {
		this.type = contentType;
		handlers = new ArrayList();
	}
	
	public void setStore(SettingsManager store) {
		this.store = store;
	}

	/**
	 * Creates the buffer lazily and records the flush choice as flag 1 or 0, returning SUCCESS
	 * because nothing reaches the store yet.
	 */
	public Result putValue(int context, int property, Object value, boolean flush) {
		if (pending == null) {
			pending = new SettingBuffer();
		}
		
		Setting s = new Setting(type, context, property);
		pending.add(s, value, (short)(flush ? 1 : 0));
		
		return Result.SUCCESS;
	}
	
	/**
	 * Drops the buffer after handing it over, so the next putValue starts a fresh one.
	 */
	public Result flush() {
		if (pending == null) {
			return Result.NOT_HANDLED;
		}
		else {
			Result serviceResult = store.sendOrQueue(pending);
			pending = null;
			return serviceResult;
		}
	}
	
	public Object getValue(int context, int property, boolean flush) {
		Setting setting = new Setting(type, context, property);
		short[] flags = new short[1];
		Object value = store.getPendingValue(setting, flags);
		if (value == null) {
			return readValue(context, property);
		}
		else {
			return value;
		}
	}
	
	public Object readValue(int context, int property) {
		Setting setting = new Setting(type, context, property);
		
		Object[] valueHolder = new Object[1];
		short[] flagsHolder = new short[1];
				
		/*
		 * walk the setting chain
		 */
		Result result = Result.NOT_HANDLED;
		// Walks from the end, so the most recently added handler answers first; the holder stays
		// null if no handler fills it.
		int i = handlers.size();
		while (i-- > 0) {
			if (!result.equals(Result.NOT_HANDLED)) break;
			SettingHandler handler = (SettingHandler)handlers.get(i);
			result = handler.applyAllFlags(setting, valueHolder, flagsHolder);				
		}
		
		return valueHolder[0];
	}

	public Result dispatch(int context, int property, Object value, boolean flush) {
		Setting setting = new Setting(type, context, property);
		
		/*
		 * walk the setting chain
		 */
		Result result = Result.NOT_HANDLED;
		int i = handlers.size();
		while (i-- > 0) {
			if (!result.equals(Result.NOT_HANDLED)) break;
			SettingHandler handler = (SettingHandler)handlers.get(i);
			short flags = 0;
			if (flush) {
				// flag bit for a flushed value
				flags |= 0x40;
			}
			// A handler that accepts the value is reset immediately.
			result = handler.applyFlags(setting, value, flags);
			if (result.equals(Result.SUCCESS)) {
				handler.reset();
			}
		}
		
		return result;
	}

	public void addHandler(SettingHandler handler) {
		handlers.add(handler);
	}

}
