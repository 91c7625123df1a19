package com.pelvitec.Z7.service.account;

/**
 * Finds accounts by type or by id and registers new ones.
 */
public interface ItemLookup {
	
	Z7Account getItemByType(byte type);
	Z7Account getItemById(int id);
	void putItem(Z7Account item);

	// The same lookups under the names the engine calls.

	default Z7Account getAccountById(int id) { return getItemById(id); }

	default void updateAccount(Z7Account item) { putItem(item); }
}
