/*
 * Stages changes to a Configuration store and writes them in one batch. applyFlags and apply check
 * incoming values and limits against the store and queue SettingValue or SettingLimits objects in
 * pendingChanges. Nothing reaches the store until reset, or load, runs: it writes each queued
 * entry through one editor, tells listeners the old and new setting, and then commits. applyAll
 * and applyAllFlags read limits and values into one-element out arrays. The queueing and
 * committing methods are synchronized on the handler, so a batch cannot interleave with new
 * changes.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.Configuration;
import com.pelvitec.Z7.common.config.SynchronizedConfigurationEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingHandler;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class SettingsStorageHandler implements SettingHandler
{
    protected static final Setting versionKey = new Setting((short) 0, 0, 12);

    /**
     * Content type 0, property 0; EmailSettings.handles accepts this key explicitly.
     */
    protected static final Setting statusKey = new Setting((short) 0, 0, 0);

    /**
     * Holds queued SettingValue and SettingLimits objects. It is created on the first queued
     * change and set back to null by reset.
     */
    private Vector pendingChanges;

    /**
     * SettingsListener objects without duplicates, created lazily by addListener.
     */
    private Vector listeners;

    private final Configuration store;

	public SettingsStorageHandler(Configuration store)
    {
    	this.store = store;
	}

	public final boolean hasSetting(Setting setting)
	{
		return store.handles(setting);
	}

	@Override
	public Object[] values()
    {
		return store.getKeys();
    }

    @Override
    public synchronized Result applyAll(final Setting setting, final Object[] min, final Object[] max)
    {
    	// Unknown settings give NOT_FOUND here, whereas apply and applyFlags report
    	// UNKNOWN_SETTING.
    	if(!store.handles(setting))
    		return Result.NOT_FOUND;

		final SettingLimits limit = store.getLimit(setting);
		// NO_VALUE is returned when there is no limit or the limit has neither bound; a limit with
		// only one bound still succeeds and leaves null in the other out slot.
		if(limit == null || (limit.getMin() == null && limit.getMax() == null))
			return Result.NO_VALUE;
		min[0] = limit.getMin();
		max[0] = limit.getMax();
        return Result.OK;
    }

    @Override
    public synchronized Result apply(Setting setting, Object min, Object max)
    {
    	if(!store.handles(setting))
    		return Result.UNKNOWN_SETTING;

		final SettingLimits limit = store.getLimit(setting);
		if(limit == null)
			return queueSetting(setting, min, max);
		// A limit matching the stored one in both bounds is acknowledged without queueing, e.g.
		// stored 1..10 with incoming 1..10 returns OK, while incoming 1..20 is queued.
		if(valuesEqual(limit.getMin(), min) && valuesEqual(limit.getMax(), max))
			return Result.OK;

        return queueSetting(setting, min, max);
    }

    private boolean valuesEqual(Object a, Object b)
    {
		return a == null ? b == null : a.equals(b);
    }

    private Result queueSetting(Setting setting, Object min, Object max)
    {
    	// The queued SettingLimits copies the setting's content type, context and property; the
    	// stored limit stays unchanged until reset writes it.
    	return queueChange(new SettingLimits(setting.getContentType(), setting.getContext(), setting.getProperty(), min, max));
    }

    private Result queueChange(Setting setting)
    {
    	if(pendingChanges == null)
    		pendingChanges = new Vector();
    	pendingChanges.addElement(setting);
        return Result.OK;
	}

    @Override
    public synchronized Result applyAllFlags(final Setting setting, final Object[] value, final short[] flags)
    {
    	if(!store.handles(setting))
    		return Result.NOT_FOUND;

		// On entry, flags[0] is passed to the store as the requested flag; on success it is
		// overwritten with the stored value's flags.
		final SettingValue settingvalue = store.getValue(setting, flags[0]);
		if(settingvalue == null || settingvalue.getValue() == null)
    		return Result.NO_VALUE;
    	value[0] = settingvalue.getValue();
    	flags[0] = settingvalue.getFlags();
        return Result.OK;
    }

    @Override
    public synchronized Result applyFlags(final Setting setting, final Object value, short flags)
    {
    	if(!store.handles(setting))
			return Result.UNKNOWN_SETTING;

		Z7Logger.info("SDServiceSettingsStorageHandler",
				    "Setting value for setting " + setting + " value='" + value + "' flags=0x" + Integer.toHexString(flags));
		// only the 0x41 flag bits are kept; 0x40 marks a default value
		flags &= 0x41;

		Object[] prevValue = new Object[1];
		short[] prevFlags = new short[1];
		// prevFlags starts at 0, so the store is asked with flag 0. If no value is stored,
		// prevValue stays null and the default-conflict check below cannot fire.
		applyAllFlags(setting, prevValue, prevFlags);
		// The change is refused when the incoming value carries default bit 0x40 and a stored
		// value lacks it.
		if ((flags & 0x40) != 0 && prevValue[0] != null && (prevFlags[0] & 0x40) == 0)
		{
			Z7Logger.fine("SDServiceSettingsStorageHandler", "Default value overridden locally, remote value has default flag set");
			return Result.DEFAULT_CONFLICT;
		}

		SettingValue newSetting = new SettingValue(setting.getContentType(), setting.getContext(), setting.getProperty(), value, flags);
		SettingLimits limit = store.getLimit(setting);
		// Bounds are enforced only when the store has a limit for this setting, and out-of-range
		// values are clamped rather than rejected, e.g. 25 against 1..20 becomes 20.
		if (limit != null)
		{
			Result r = checkBounds(newSetting);
			if (r == Result.VALUE_TOO_HIGH)
			{
				Z7Logger.finest("SDServiceSettingsStorageHandler", "New setting out of bounds, too high, applying high limit: " + limit.getMax());
				newSetting.setValue(limit.getMax());
			}
			else if (r == Result.VALUE_TOO_LOW)
			{
				Z7Logger.finest("SDServiceSettingsStorageHandler", "New setting out of bounds, too low, applying low limit:" + limit.getMin());
				newSetting.setValue(limit.getMin());
			}
			else if (r == Result.LIMIT_CHECK_FAILED)
			{
				Z7Logger.finest("SDServiceSettingsStorageHandler", "Setting limit check failed");
				return Result.LIMIT_CHECK_FAILED;
			}
		}

		// If the value after clamping and the masked flags both match what is stored, the change
		// is acknowledged without queueing, so no listener hears of it.
		if (valuesEqual(prevValue[0], newSetting.getValue()) && (prevFlags[0] == flags))
		{
			Z7Logger.finest("SDServiceSettingsStorageHandler", "New setting identical to old, returning Z7_OK");
			return Result.OK;
		}
		Z7Logger.finest("SDServiceSettingsStorageHandler", "Applying new setting value");
		return queueChange(newSetting);
    }

	@Override
	public synchronized Result reset()
    {
		Z7Logger.fine("SDServiceSettingsStorageHandler", "Commiting pending settings, num pending:" + (pendingChanges != null ? pendingChanges.size() : 0));
		SynchronizedConfigurationEditor editor = store.edit();
		if(pendingChanges!=null)
		{
			for(Enumeration i = pendingChanges.elements(); i.hasMoreElements();)
			{
				Setting newSetting = (Setting)i.nextElement();
				Setting oldSetting = null;
				if(newSetting instanceof SettingValue)
				{
					SettingValue settingvalue = (SettingValue) newSetting;
					// Read before this entry is written so it can be passed to listeners as the
					// old setting; it is null when the store has no value.
					SettingValue prevvalue = store.getValue(newSetting, settingvalue.getFlags());
					Z7Logger.fine("SDServiceSettingsStorageHandler", "commit settingvalue, old=" + prevvalue + ", new=" + settingvalue);
					settingvalue.setFlags(prevvalue != null ? prevvalue.getFlags() : 0);
					editor.setValue(settingvalue);
					oldSetting = prevvalue;
				} else if(newSetting instanceof SettingLimits)
				{
					SettingLimits prevlimit = store.getLimit(newSetting);
					Z7Logger.fine("SDServiceSettingsStorageHandler", "commit settinglimit, old=" + prevlimit + ", new=" + newSetting);
					editor.setLimit((SettingLimits) newSetting);
					oldSetting = prevlimit;
				} else
				{
					// An entry that is neither a value nor a limit is skipped, and listeners are
					// not told about it.
					continue;
				}
				// Listeners are called once per entry, inside the loop and before editor.commit
				// runs at the end.
				notifyListeners(newSetting, oldSetting);
			}
			// The queue is dropped before the commit, and a commit only happens when something was
			// queued; with no queue, reset just returns OK.
			pendingChanges = null;
			editor.commit();
		}
        return Result.OK;
    }

	private static final long toLong(Object o)
	{
		if(o == null) throw new IllegalArgumentException("Convertable argument null");
		// Any Number converts to its long value, a Date to its millisecond time and a String to
		// its length; null or any other type throws IllegalArgumentException.
		if(o instanceof Number) return ((Number)o).longValue();
		if(o instanceof Date) return ((Date)o).getTime();
		if(o instanceof Byte) return ((Byte)o).byteValue();
		if(o instanceof String) return ((String)o).length();
		throw new IllegalArgumentException("Argument not expressable as number: " + o);
	}


	public Result checkBounds(SettingValue value)
	{
		Object[] min=new Object[1];
		Object[] max=new Object[1];
		// Limits are fetched first; when the setting has none, min and max stay null, and the
		// caught exceptions below skip both bound checks.
		applyAll(value, min, max);
		Result r = Result.OK;
		if(value == null) return r;
		long v;
		try{
			// For a String the length is compared, so "abcdef" against a max of 5 is too high; a
			// value that cannot be converted returns OK with no bound check.
			v=toLong(value.getValue());
		}
		catch(IllegalArgumentException e)
		{
			return r;	// value not expressable as a number
		}
		try{
			long mi = toLong(min[0]);
			if(v<mi) r = Result.VALUE_TOO_LOW;
		} catch(IllegalArgumentException e)
		{
			/* missing or non-numeric lower limit is ignored */
		}
		// The upper check runs last and overwrites the result, so with min 10, max 5 and value 7
		// both checks fail and VALUE_TOO_HIGH is returned.
		try{
			long ma = toLong(max[0]);
			if(v>ma) r = Result.VALUE_TOO_HIGH;
		} catch(IllegalArgumentException e)
		{
			/* missing or non-numeric upper limit is ignored */
		}
		return r;
	}

	/**
	 * Commits what is queued; Z7Account calls it once the handler is set up.
	 */
	public Result load()
	{
		return reset();
	}

	/**
	 * Reads the stored value and flags of a setting, as applyAllFlags does.
	 */
	public Result readValue(Setting setting, Object[] value, short[] flags)
	{
		return applyAllFlags(setting, value, flags);
	}

	public void addListener(SettingsListener listener)
	{
		if(listeners == null) listeners=new Vector();
		// A listener already present, as judged by equals, is not added again.
		if(!listeners.contains(listener))
			listeners.addElement(listener);
	}

	private void notifyListeners(Setting newSetting, Setting oldSetting)
	{
		// One try block wraps the whole loop, so an exception from one listener is logged and the
		// listeners after it are not called for that change.
		try
		{
			if(listeners != null)
				for (Enumeration i = listeners.elements(); i.hasMoreElements(); ){
					SettingsListener l = (SettingsListener)i.nextElement();
					l.onSettingChanged(oldSetting, newSetting);
				}
		} catch(Exception t)
		{
			Z7Logger.severe("SDServiceSettingsStorageHandler","NotifyListeners",t);
		}
	}
}
