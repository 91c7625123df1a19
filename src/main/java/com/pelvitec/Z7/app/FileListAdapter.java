/*
 * Adapter that lists one directory for the file browser. The constructor takes a snapshot of the
 * directory's children, ordered by the activity's sortFiles, and outside the activity's root
 * folder puts the parent directory first as an up entry. getView recognises that entry by
 * comparing it with the parent and gives it the up label and icon. A missing or non-directory path
 * leaves the list empty.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

class FileListAdapter
    extends BaseAdapter
{
  public FileListAdapter (FileBrowserActivity activity, File dir)
  {
    this.activity = activity;

    Z7Logger.finest (TAG, "showDirectory( " + dir + " )");

    this.currentDirectory = dir;

    // These early returns leave entries null, which getCount reports as zero rows and getItem as
    // null.
    if (!this.currentDirectory.exists ())
    {
      Z7Logger.warning (TAG, "Attepted traversing to non-existing path: " + dir);
      return;
    }

    if (!this.currentDirectory.isDirectory ())
    {
      Z7Logger.warning (TAG, "Attempted traversing to non-directory path: " + dir);
      return;
    }

    File[] children = this.currentDirectory.listFiles ();
    children = FileBrowserActivity.sortFiles (children);

    // extras is 1 outside the root, for the up entry, and 0 at the root. Example: three children
    // below the root give four entries, with the parent at index 0 and the children from index 1.
    int extras = 0;
    if (!this.activity.rootFolder.equals (dir))
      extras++;

    if (children != null && children.length != 0)
    {
      if (extras > 0)
      {
        this.entries = new File [children.length + extras];

        if (extras == 1)
        {
          this.entries [0] = this.currentDirectory.getParentFile ();
        }

        System.arraycopy (children, 0, this.entries, extras, children.length);
      }
      else
      {
        this.entries = children;
      }
    }
    else if (extras == 1)
    {
      this.entries = new File [1];
      this.entries [0] = this.currentDirectory.getParentFile ();
    }
  }

  
  public int getCount ()
  {
    return this.entries == null ? 0 : this.entries.length;
  }


  public Object getItem (int position)
  {
    return this.entries == null ? null : this.entries [position];
  }


  public long getItemId (int position)
  {
    return position;
  }


  public View getView (int position, View convertView, ViewGroup parent)
  {
    int iconId = 0;
    String name;
    if (this.entries [position].equals (this.currentDirectory.getParentFile ()))
    {
      name = this.activity.getString (R.string.menu_item_up_folder);
      iconId = R.drawable.up_folder;
    }
    else
    {
      name = this.entries [position].getName ();
    }

    return new FileItemView (this.activity, this.activity, this.entries [position], name, iconId);
  }

  
  final FileBrowserActivity activity;
  private File currentDirectory;
  private File [] entries;
  
  private static final String TAG = "FileBrowserActivity";
}
