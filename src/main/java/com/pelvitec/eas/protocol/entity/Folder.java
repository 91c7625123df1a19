/*
 * Folder keeps its display name, numeric type and syncable flag in the key-value map inherited
 * from SyncCollection, and works out its content class, sync target and email-folder checks from
 * the stored type alone. When no type is stored, the type reads as USER_FOLDER_TYPE, which the
 * switches treat as email. Equality and hashing combine type, parent id and server id; name and
 * syncable flag play no part.
 */
package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.task.ExchangeSyncTask;

import java.util.Arrays;
import java.util.List;

public class Folder extends SyncCollection {
	/**
	 * Type codes are compared as plain ints throughout this class; any code that no switch or
	 * check below names is treated as an email folder.
	 */
	final static public int USER_FOLDER_TYPE      = 1;
    final static public int INBOX_TYPE            = 2;
    final static public int DRAFTS_TYPE           = 3;
    final static public int DELETED_TYPE          = 4;
    final static public int SENT_TYPE             = 5;
    final static public int OUTBOX_TYPE           = 6;  
    final static public int TASKS_TYPE            = 7;
    final static public int CALENDAR_TYPE         = 8;
    final static public int CONTACTS_TYPE         = 9;
    final static public int NOTES_TYPE            = 10;
    final static public int JOURNAL_TYPE          = 11;
    final static public int USER_MAILBOX_TYPE     = 12;
    final static public int USER_CALENDAR_TYPE    = 13;
    final static public int USER_CONTACTS_TYPE    = 14;
    final static public int USER_TASKS_TYPE       = 15;
    final static public int USER_JOURNAL_TYPE     = 16;
    final static public int USER_NOTES_TYPE       = 17;
    final static public int UNKNOWN_TYPE          = 18;
    final static public int RECIPIENT_INFORMATION_CACHE = 19;
    
    final static public String FOLDER_CONTENT_TYPE_EMAIL    = "Email";
    final static public String FOLDER_CONTENT_TYPE_CONTACTS = "Contacts";
    final static public String FOLDER_CONTENT_TYPE_CALENDAR = "Calendar";
    
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException, even though the field reference itself is final.
     */
    final static public List<Integer> mValidFolderTypes = Arrays.asList(INBOX_TYPE, DRAFTS_TYPE, DELETED_TYPE,
    		SENT_TYPE, OUTBOX_TYPE, USER_MAILBOX_TYPE, CALENDAR_TYPE, CONTACTS_TYPE);
    
    public String getDisplayName() {
        return getString(FOLDER_DISPLAY_NAME);
    }
    
    public void setDisplayName(String displayName) {
        addItem(FOLDER_DISPLAY_NAME, displayName);
    }
    
    /**
     * Falls back to USER_FOLDER_TYPE (1) when no type is stored or the stored value is null; a
     * non-Integer stored under FOLDER_TYPE makes the cast in getInt throw ClassCastException.
     */
    public int getType() {
        return getInt(FOLDER_TYPE, USER_FOLDER_TYPE);
    }
    
    public void setType(int folderType) {
        addItem(FOLDER_TYPE, folderType);
    }
    
    /**
     * When no flag is stored, only an inbox counts as syncable: type 2 gives true, while type 5
     * gives false until setSyncable is called.
     */
    public boolean isSyncable() {
        return getBoolean(FOLDER_IS_SYNCABLE, getType() == INBOX_TYPE);
    }
    
    public void setSyncable(boolean syncable) {
        addItem(FOLDER_IS_SYNCABLE, syncable);
    }

    /**
     * Only type 9 maps to Contacts; type 14 falls to the default and yields Email, as does every
     * other unlisted code.
     */
    public String getCollectionClass() {
        switch (getType()) {
        case CONTACTS_TYPE:
        	return FOLDER_CONTENT_TYPE_CONTACTS;
        case CALENDAR_TYPE:
        case USER_CALENDAR_TYPE:
        	return FOLDER_CONTENT_TYPE_CALENDAR;
        default:
            return FOLDER_CONTENT_TYPE_EMAIL;
        }
    }

	/**
	 * Uses the same type-to-content mapping as getCollectionClass, so the two switches must be
	 * changed together to keep class and sync target consistent.
	 */
	public ExchangeSyncTask.SyncTarget getContentTarget() {
        switch (getType()) {
        case CONTACTS_TYPE:
        	return ExchangeSyncTask.SyncTarget.Contacts;
        case CALENDAR_TYPE:
        case USER_CALENDAR_TYPE:
        	return ExchangeSyncTask.SyncTarget.Calendar;
        default:
            return ExchangeSyncTask.SyncTarget.Email;
        }		
	}
	
	/**
	 * True exactly for the types that getCollectionClass maps to Email, so type 14 counts as an
	 * email folder here.
	 */
	public boolean isEmailFolder() {
		return getType() != Folder.CONTACTS_TYPE && getType() != Folder.CALENDAR_TYPE && getType() != Folder.USER_CALENDAR_TYPE;
	}

	/**
	 * Narrower than isEmailFolder: drafts (3) and user folders (1) are excluded even though drafts
	 * is in mValidFolderTypes.
	 */
	public boolean isRegularEmailFolder() {
		int type = getType();
		return type == USER_MAILBOX_TYPE || type == INBOX_TYPE || type == DELETED_TYPE || type == SENT_TYPE
				|| type == OUTBOX_TYPE;
	}
	
    
    /**
     * Requires non-null parent and server ids on this folder, since equals is called on them
     * directly; the other folder's ids may be null and simply compare unequal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        } else if (obj instanceof Folder) {
            Folder other = (Folder) obj;
            return getType() == other.getType() && getParentId().equals(other.getParentId())
                    && getServerId().equals(other.getServerId());
        }
        
        return false;
    }
    
    /**
     * The class and syncable values printed are derived through getCollectionClass and isSyncable,
     * so they show defaults, not only stored items.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Folder {").append("name=").append(getDisplayName()).append(",parentId=")
            .append(getParentId()).append(",serverId=").append(getServerId()).append(",type=")
            .append(getType()).append(",class=").append(getCollectionClass()).append(",syncable=")
            .append(isSyncable()).append("}");
        return builder.toString();
    }
    
    /**
     * Type, parent id and server id all feed this value and equals, so adding or dropping a
     * field changes which folders compare equal. For example, type 2 gives 31*1+2 = 33 before the
     * parent id is mixed in.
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
