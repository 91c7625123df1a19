/*
 * Callback that QuietTimeSettingsImpl.reload fires after any of its stored quiet-time values
 * changes.
 */
package com.pelvitec.sync.quiettime;

public interface QuietTimeListener {
	void onQuietTimeChanged();
}
