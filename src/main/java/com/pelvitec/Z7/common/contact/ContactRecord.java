/*
 * Holds a contact's row ID, contact ID, display name and lookup key; equality and hashing depend
 * only on the contact ID.
 */
package com.pelvitec.Z7.common.contact;

/**
 * Wrapper class for basic contact information.
 */
public class ContactRecord {

    private long rowId;

    private long contactId;

    private String displayName;

    private String lookupKey;

    public ContactRecord(long rowId, long contactId, String displayName,
	    String lookupKey) {
	this.rowId = rowId;
	this.contactId = contactId;
	this.displayName = displayName;
	this.lookupKey = lookupKey;
    }

    public long getRowId() {
	return rowId;
    }

    public long getContactId() {
	return contactId;
    }

    public String getDisplayName() {
	return displayName;
    }

    @Override
    public int hashCode() {
        // Truncates the long to its low 32 bits, so IDs 1 and 4294967297 both hash to 1; equal
        // records still hash equally.
        return (int) contactId;
    }
    
    
    @Override
    public boolean equals(Object o) {
	// Ignores rowId, name and lookup key, so two rows of one contact compare equal.
	return o != null && (o instanceof ContactRecord)
		&& getContactId() == (((ContactRecord) o).getContactId());
    }
}
