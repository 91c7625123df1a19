package com.pelvitec.Z7.common.ping.shared;

/**
 * Raw contact data entry; entries are equal when they share a contact id.
 */
public class ABRawDataEntry {

	/**
	 * Only contactId takes part in equality and hashing; the other fields are ignored there.
	 */
	private long rawContactId, contactId;
	private String displayName, lookupKey;
	
	/**
	 * Instantiates a new raw data entry.
	 * @param rawContactId the id of the raw contact entry.
	 * @param contactId the contact id associated with the contact from the Contacts table,
	 * @param displayName the display name of the contact
	 * @param lookupKey the lookup key associated with the contact
	 */
	public ABRawDataEntry(long rawContactId, long contactId, String displayName, String lookupKey) {
		this.rawContactId = rawContactId;
		this.contactId = contactId;
		this.displayName = displayName;
		this.lookupKey = lookupKey;
	}

	/**
	 * Gets the id of the raw contact entry
	 * @return the id of the raw contact entry
	 */
	public long getRawContactId() {
		return rawContactId;
	}

	/**
	 * Gets the contact id of the contact
	 * @return the contact id the contact id associated with the contact from the Contacts table,
	 */
	public long getContactId() {
		return contactId;
	}
	
	/**
	 * Gets the display name of the contact associated with the entry
	 * @return the display name of the contact associated with the entry
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Gets the lookup key associated with the contact
	 * @return the lookup key associated with the contact
	 */
	public String getLookupKey() {
		return lookupKey;
	}
	
    @Override
    public int hashCode() {
        // Truncates the long id to int, so ids that differ only in their high 32 bits share a
        // hash. equals still compares the full long. Entries of different raw contacts under one
        // contact collapse into one in a hash set.
        return (int) contactId;
    }

    @Override
    public boolean equals(Object object) {
        // Subclass instances compare equal to this class when their contactId matches.
        return object != null && object instanceof ABRawDataEntry ? contactId == ((ABRawDataEntry)object).getContactId() : false;
    }
}
