/*
 * Stores a chosen attachment save folder in the global preferences. A path under external storage
 * is stored relative to it; any other path is stored whole.
 */
package com.pelvitec.Z7.app;

import android.os.Environment;
import android.preference.Preference;

import com.pelvitec.Z7.shared.PreferencesProvider;

class FolderPathChangeListener
    implements Preference.OnPreferenceChangeListener
{
  FolderPathChangeListener (FileBrowserPreference preference)
  {
    this.preference = preference;
  }

  
  public boolean onPreferenceChange (Preference objPref, Object objValue)
  {
    FileBrowserPreference customPreference = this.preference;

    String sdcardPath = Environment.getExternalStorageDirectory ().getPath ();

    String value = (String)objValue;

    if (value.startsWith (sdcardPath))
    {
      // Removes the storage path and the separator after it: "/mnt/sdcard/Download" becomes
      // "Download", and "/mnt/sdcard" itself becomes "" (the storage root).
      value = value.substring (Math.min (value.length (), sdcardPath.length () + 1));
    }

    // The preference keeps the new value only when this returns true, so a failed commit leaves
    // the preference unchanged as well.
    return PreferencesProvider.forGlobal (customPreference.getContext ()).edit ()
        .putString ("edittext_default_path_to_save_attachments", value)
        .commit ();
  }

  
  final FileBrowserPreference preference;
}
