/*
 * Models a server folder whose name, type and syncable flag live in the inherited property map.
 * The integer type drives the rest: it picks the item class (contacts, calendar or email), sets
 * the default for isSyncable and decides membership in the hierarchy set. When no type is stored,
 * 1 is used. Equality and hashing use type, parent id and server id, so a rename leaves both
 * unchanged.
 */
package com.pelvitec.eas.model;

import com.pelvitec.g.task.ItemType;
import java.util.Arrays;
import java.util.List;

public class Folder extends PropertyItem {

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List SUPPORTED_TYPES = Arrays.asList(new Integer[]{
        Integer.valueOf(2),
        Integer.valueOf(3),
        Integer.valueOf(4),
        Integer.valueOf(5),
        Integer.valueOf(6),
        Integer.valueOf(12),
        Integer.valueOf(8),
        Integer.valueOf(9)
    });

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        setProperty(NAME, name);
    }

    public int getType() {
        return getIntProperty(TYPE, 1);
    }

    public void setType(int type) {
        setProperty(TYPE, Integer.valueOf(type));
    }

    /**
     * An explicitly stored value wins; otherwise only type 2 is syncable, so a folder with no
     * stored type (read as 1) is not.
     */
    public boolean isSyncable() {
        return getBooleanProperty(SYNCABLE, getType() == 2);
    }

    public void setSyncable(boolean syncable) {
        setProperty(SYNCABLE, Boolean.valueOf(syncable));
    }

    // type 9 is contacts, types 8 and 13 are calendar, everything else is email
    public String getFolderClassName() {
        int type = getType();
        return (type == 9 ? "Contacts" :
                (type == 8 || type == 13) ? "Calendar" : 
                    "Email");
    }

    public ItemType getFolderClass() {
        int type = getType();
        return (type == 9 ? ItemType.Contacts :
                (type == 8 || type == 13) ? ItemType.Calendar : ItemType.Email);
    }

    /**
     * True exactly when getFolderClass returns Email, for example for type 12 or the default 1.
     */
    public boolean isOtherFolder() {
        int type = getType();
        return (type != 9 && type != 8 && type != 13);
    }

    public boolean isHierarchyFolder() {
        int type = getType();
        return (type == 12 ||
                type == 2 ||
                type == 4 ||
                type == 5 ||
                type == 6);
    }

    /**
     * Compares type, parentId and serverId, so two folders with the same type, parentId and serverId are
     * equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof Folder)) {
            return false;
        }

        Folder other = (Folder) o;
        // This folder's parent id and server id must be non-null, or the call throws
        // NullPointerException; a null id on the other folder just gives false. The name is not
        // compared.
        return getType() == other.getType()
                && getParentId().equals(other.getParentId())
                && getServerId().equals(other.getServerId());
    }

    public String toString() {
        StringBuilder buf = new StringBuilder("Folder {");
        buf.append("name=").append(getName());
        buf.append(",parentId=").append(getParentId());
        buf.append(",serverId=").append(getServerId());
        buf.append(",type=").append(getType());
        buf.append(",class=").append(getFolderClassName());
        buf.append(",syncable=").append(isSyncable());
        buf.append('}');
        return buf.toString();
    }

    /**
     * Uses the same three fields as equals, so equal folders hash alike; changing the type or ids
     * while a folder sits in a hash set makes it unreachable by lookup.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getType();
        result = prime * result + getParentId().hashCode();
        result = prime * result + getServerId().hashCode();
        return result;
    }	
}
