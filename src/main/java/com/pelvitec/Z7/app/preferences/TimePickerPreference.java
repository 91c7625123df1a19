package com.pelvitec.Z7.app.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day picked in a dialog (push start and stop of the quiet time). The value is stored
 * as a long: minutes after midnight, as the engine's quiet-time settings read it.
 */
public class TimePickerPreference extends DialogPreference {

    private TimePicker picker;
    private long minutes;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hour of day (0-23) of the stored time. */
    public int getHour() {
        return (int) (minutes / 60);
    }

    /** Minute (0-59) of the stored time. */
    public int getMinute() {
        return (int) (minutes % 60);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(getHour());
        picker.setCurrentMinute(getMinute());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            long value = picker.getCurrentHour() * 60L + picker.getCurrentMinute();
            if (callChangeListener(value)) {
                minutes = value;
                persistLong(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Long.valueOf(a.getInt(index, 0));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        minutes = restorePersistedValue ? getPersistedLong(0L)
                : (defaultValue == null ? 0L : ((Long) defaultValue).longValue());
    }
}
