/*
 * Snapshot of one account row read from a Cursor at its current position. The getters return the
 * fields set in the constructor, and scope drives the three role checks.
 */
package com.pelvitec.account.proxy;

import android.database.Cursor;

public class AccountRecord {

	public AccountRecord(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
		// cursor must include all eight named columns.
		accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
		// The status value is narrowed to a byte, so values outside -128..127 wrap around; for
		// example, 300 becomes 44.
		status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		// Any nonzero status2 counts as active, so both 2 and -1 give true.
		active = cursor.getInt(cursor.getColumnIndexOrThrow("status2")) != 0;
		nameId = cursor.getString(cursor.getColumnIndexOrThrow("name_id"));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
		scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
		email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
	}
	
	public int getAccountId() {
		return accountId;
	}

	public byte getStatus() {
		return status;
	}

	public boolean isActive() {
		return active;
	}

	public String getNameId() {
		return nameId;
	}

	/** The account's user name: its address on the IM network. */
	public String getAddress() {
		return userName;
	}

	public String getName() {
		return name;
	}

	public int getScope() {
		return scope;
	}

	public boolean isPrivileged() {
		// True for scope 0, 1, 2 or 3, or for the guest scope 8. Scope 5, which isEnterprise
		// checks for, gives false, as does any other value.
		return ((scope == 0) || ((scope == 1) || ((scope == 2) || ((scope == 3) || isGuest()))));
	}

	public boolean isEnterprise() {
		return (scope == 5);
	}

	public boolean isGuest() {
		return (scope == 8);
	}
	
	public String getEmail() {
		return email;
	}

	private final int accountId;
	private final byte status;
	private final boolean active;
	private final String nameId;
	private final String name;
	private String userName;
	private final int scope;
	private String email;
	
}
