package com.pelvitec.Z7.service.account;

/**
 * Finds accounts by type or by id and registers new ones.
 */
public interface ItemLookup {
	
	Z7Account getItemByType(byte type);
	Z7Account getItemById(int id);
	void putItem(Z7Account item);
}
