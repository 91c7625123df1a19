/*
 * Collects one folder's pending changes in three lists: new, updated and deleted items. Callers
 * fill them through the add methods and read them back through the getters, which return the live
 * lists, so edits made by callers change this object. hasChanges and containsDeletedItem answer
 * questions over those lists, and toString dumps all three.
 */
package com.pelvitec.eas.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyncChanges {

    private String folderId;

    private List<PropertyItem> newItems = new LinkedList<PropertyItem>();

    private List<PropertyItem> deletedItems = new LinkedList<PropertyItem>();

    private List<PropertyItem> updatedItems = new LinkedList<PropertyItem>();

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * True when any of the three lists is non-empty; the folder id plays no part.
     */
    public boolean hasChanges() {
        return (!newItems.isEmpty() || !deletedItems.isEmpty() || !updatedItems.isEmpty());
    }

    public void addNewItem(PropertyItem newSyncItem) {
        newItems.add(newSyncItem);
    }

    /**
     * The argument is a raw List, so elements are added without type checks and a non-PropertyItem
     * only fails later, when it is read as a PropertyItem. A null list is ignored.
     */
    public void addNewItems(List newItems) {
        if (newItems != null) {
            this.newItems.addAll(newItems);
        }
    }

    public List<PropertyItem> getNewItems() {
        return newItems;
    }

    public void addDeletedItem(PropertyItem deletedItemId) {
        deletedItems.add(deletedItemId);
    }

    public List<PropertyItem> getDeletedItems() {
        return deletedItems;
    }

    public List<PropertyItem> getUpdatedItems() {
        return updatedItems;
    }

    public void addUpdatedItem(PropertyItem updatedItem) {
        updatedItems.add(updatedItem);
    }

    /**
     * Matches by identity or by equal server id. A null server id on itemToFind throws
     * NullPointerException as soon as a non-identical deleted item is compared; a null id on a
     * deleted item just fails to match.
     */
    public boolean containsDeletedItem(PropertyItem itemToFind) {
        for (PropertyItem deletedItem : deletedItems) {
            if (itemToFind == deletedItem || itemToFind.getServerId().equals(deletedItem.getServerId())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append("===============START ExchangeSyncContent Content===============\n");
        buf.append("=============== NEW ITEMS                       ===============\n");
        Iterator<PropertyItem> it = newItems.iterator();
        while (it.hasNext()) {
            buf.append(it.next().toString()).append('\n');
        }
        buf.append("=============== UPDATED ITEMS                   ===============\n");
        it = updatedItems.iterator();
        while (it.hasNext()) {
            buf.append(it.next().toString()).append('\n');
        }

        buf.append("=============== DELETED ITEMS                   ===============\n");
        it = deletedItems.iterator();
        while (it.hasNext()) {
            buf.append(it.next().toString()).append('\n');
        }
        buf.append("===============ExchangeSyncContent Content END ===============\n");
        return buf.toString();
    }	
}
