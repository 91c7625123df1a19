/*
 * One folder row in a FolderList, holding its id, display name, type, icon index, indent text and
 * child list. Items sort by name, ignoring case.
 */
package com.pelvitec.Z7.app;

import java.util.ArrayList;
import java.util.List;

class FolderItem implements Comparable {
    final FolderList owner;

    public boolean checked;
    public String indentText;
    public List children;
    public int folderId;
    public String name;
    public int iconIndex;
    public int type;
    public boolean syncChecked;
    public String tag;

    public FolderItem(FolderList owner, int id,String name, int type, int icon, boolean checked)  {
        this.owner = owner;
        this.indentText = "";
        children = new ArrayList<FolderItem>();
        folderId = id;
        this.name = name;
        this.type = type;
        iconIndex = icon;
        this.checked = checked;
        // The sync choice starts equal to the checked flag and can then change on its own.
        this.syncChecked = checked;
    }

    public int compareByName(FolderItem rhs) {
        return name.compareToIgnoreCase(rhs.name);
    }

    @Override
    public int compareTo(Object o) {
        // A non-FolderItem argument throws ClassCastException here. For example, "inbox" sorts
        // after "Archive" because compareToIgnoreCase compares 'i' with 'a'.
        return compareByName((FolderItem)o); //cast will check
    }
}
