/*
 * Row view for one file browser entry. It inflates the item layout and fills in the name, an icon
 * and, for regular files only, a formatted size.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrevio.Z7.R;

import java.io.File;

class FileItemView
    extends LinearLayout
{
  public FileItemView (FileBrowserActivity activity, Context context, File f, String name, int iconId)
  {
    super (context);
    
    this.activity = activity;
    this.file = f;
        
    addView (inflate (activity, R.layout.file_browser_item, null));
    
    TextView file_name = (TextView)findViewById (R.id.file_name);
    file_name.setText (name);
    
    // Default icon when none is given
    if (iconId == 0) 
    {
      // The file icon is the starting point and is switched to the folder icon for directories. A
      // path that is neither, such as one that no longer exists, keeps the file icon.
      iconId = R.drawable.file_icon;
      if (this.file.isDirectory ()) 
        iconId = R.drawable.folder_basic;
    }
    
    ImageView file_icon = (ImageView)findViewById (R.id.file_icon);
    file_icon.setImageResource (iconId);
    
    // Size is shown for files only
    if (this.file.isFile ()) 
    {
      TextView file_size = (TextView)findViewById (R.id.file_size);
      String size = Formatter.formatFileSize (activity, this.file.length ());
      file_size.setText (size);
    }
    else
    {
      // INVISIBLE rather than GONE keeps the size slot's space, so the row keeps the same layout
      // as file rows.
      findViewById (R.id.file_size).setVisibility (INVISIBLE);
    }
  }

  
  File file;
    
  final FileBrowserActivity activity;
}
