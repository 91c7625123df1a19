/*
 * Parcelable creator that rebuilds FileBrowserPreference saved state from a parcel and makes typed
 * arrays of it. The untyped interface methods delegate to typed helpers.
 */
package com.pelvitec.Z7.app;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator
    implements Parcelable.Creator
{
  public Object createFromParcel (Parcel parcel)
  {
    return readSavedState (parcel);
  }


  public Object [] newArray (int size)
  {
    return newSavedStateArray (size);
  }


  public FileBrowserPreference.SavedState readSavedState (Parcel parcel)
  {
    return new FileBrowserPreference.SavedState (parcel);
  }

  
  public FileBrowserPreference.SavedState [] newSavedStateArray (int size)
  {
    return new FileBrowserPreference.SavedState [size];
  }
}
