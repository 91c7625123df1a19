/*
 * Content observer that reloads the folder list whenever the observed folder data changes. After
 * the reload it removes dialog 22 once the list holds at least one folder; the check follows the
 * reload so the count is current.
 */
package com.pelvitec.Z7.app;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.shared.Z7Logger;

class FolderChangeObserver
    extends ContentObserver
{
  FolderChangeObserver (FolderList folderList, Handler handler)
  {
    super (handler);
    this.folderList = folderList;
  }

  
  public void onChange (boolean selfChange)
  {
    Z7Logger.finest (TAG, "Folders changed!");
    this.folderList.loadFolders ();
    if (this.folderList.folderEntries.size () != 0)
      this.folderList.removeDialog (22);
  }

  
  final FolderList folderList;

  private static final String TAG = "FolderList";
}
