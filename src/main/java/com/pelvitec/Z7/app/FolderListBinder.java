/*
 * Binds a FolderItem to each view of a folder row for SimpleAdapter. In the list's settings mode
 * it shows a sync checkbox and enables views only for folder types the sync settings allow.
 * Outside settings mode it hides the checkbox and enables every view.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;

class FolderListBinder implements SimpleAdapter.ViewBinder {
    final FolderList list;

    FolderListBinder(FolderList list) {
        this.list = list;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        Boolean valid;
        FolderItem item = (FolderItem)data;
        String type = AppUtility.folderTypeName(item.iconIndex);
        if (list.settingsMode) {
            valid = list.syncSettings.isAllowedForFolder(type);
        } else {
            valid = true;
        }

        view.setVisibility(View.VISIBLE);
        // A null answer from the sync settings counts as not allowed, so the view is disabled.
        view.setEnabled(valid != null && valid);

        switch (view.getId()) {
        case R.id.folder_sync_checkbox:
            if (list.settingsMode) {
                Boolean checked = null;
                if (list.syncSettings != null) {
                    checked = list.syncSettings.isAllowedForAccount(type);
                }

                // For an allowed folder, the item's own sync choice wins over the account-level
                // value read just above. For a disallowed folder the account value shows, and null
                // means unchecked.
                if (valid != null && valid) {
                    checked = item.syncChecked;
                }
                ((CheckBox)view).setChecked(checked != null && checked);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
            break;
        case R.id.folder_list_basic:
            int icon = FolderList.folderIconIds[0];
            // Out-of-range indexes, for example -1, fall back to the first icon instead of
            // throwing.
            if (item.iconIndex >= 0 && item.iconIndex < FolderList.folderIconIds.length) {
                icon = FolderList.folderIconIds[item.iconIndex];
            }
            ((ImageView)view).setImageResource(icon);
            break;
        case R.id.folder_list_name:
            ((TextView)view).setText(item.name);
            break;
        case R.id.folder_list_indent:
            ((TextView)view).setText(item.indentText);
            break;
        }
        // Returning true for every view tells SimpleAdapter the view is already bound, so it skips
        // its own default binding.
        return true;
    }
}
