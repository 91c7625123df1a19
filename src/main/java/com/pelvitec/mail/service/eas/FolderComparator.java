/*
 * Orders folders for scheduleAllFoldersSyncWithCount by a single rule, treating all other pairs as
 * equal.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.eas.model.Folder;

import java.util.Comparator;

class FolderComparator implements Comparator {

    final EasEventHandler handler;

    FolderComparator(EasEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Arguments that are not Folders throw ClassCastException here.
        return compareFolders((Folder) lhs, (Folder) rhs);
    }

    // Folders of type 2 are sorted first.
    public int compareFolders(Folder lhs, Folder rhs) {
        // Returns -1 when only lhs has type 2, 1 when only rhs does, and 0 otherwise.
        if (lhs.getType() == 2) {
            return rhs.getType() == 2 ? 0 : -1;
        }
        return rhs.getType() == 2 ? 1 : 0;
    }
}
