package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvitec.Z7.app.preferences.ActivityPreferenceCallback;
import com.pelvitec.Z7.app.preferences.ActivityPreferenceRunner;

import java.io.File;

/**
 * A folder path picked with FileBrowserActivity (the folder that attachments are saved to). The
 * settings screen starts the browser through ActivityPreferenceRunner; FolderPathChangeListener
 * stores the choice.
 */
public class FileBrowserPreference extends Preference implements ActivityPreferenceCallback {

    static final int REQUEST_BROWSE_FOLDER = 0x7F01;

    private String path;

    public FileBrowserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new FolderPathChangeListener(this));
    }

    @Override
    protected void onClick() {
        if (!(getContext() instanceof ActivityPreferenceRunner)) {
            return;
        }
        Intent intent = new Intent(getContext(), FileBrowserActivity.class);
        intent.putExtra("startpath", getFolder().getPath());
        // A file name (the key; the browser takes only a non-empty one) puts the browser in
        // insertion mode, where the current folder is chosen.
        intent.putExtra("filename", getKey());
        ((ActivityPreferenceRunner) getContext()).startActivityForResult(intent, REQUEST_BROWSE_FOLDER, this);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("path") != null) {
            String chosen = data.getStringExtra("path");
            if (callChangeListener(chosen)) {
                path = chosen;
                notifyChanged();
            }
        }
    }

    /** The folder as stored: relative paths lie under external storage. */
    public File getFolder() {
        String value = path != null ? path : getPersistedString("");
        File folder = new File(value);
        return folder.isAbsolute() ? folder : new File(Environment.getExternalStorageDirectory(), value);
    }

    @Override
    public CharSequence getSummary() {
        return getFolder().getPath();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.path = path;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        path = saved.path;
    }

    /** Instance state: the folder chosen but not yet shown again. */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        String path;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            path = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(path);
        }
    }
}
