/*
 * Loads and decodes the stored field mappings for one account and contact, keyed by field name.
 * load queries the field map table for that pair, decodes the first row's mappings blob through
 * readFrom and keeps the row id; getMappingInt and getMappingList then answer lookups, giving the
 * default or null for names not present.
 */
package com.pelvitec.contact;

import com.pelvitec.util.Serializer;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.FieldMap;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;

public class FieldMapping {
	private int accountId = 0;
	private int contactId = 0;
	private HashMap mappings = new HashMap();
	/**
	 * Row id in the field map table, or -1 when the mapping was created empty instead of loaded.
	 */
	private int entryId = -1;
	private Context context;
	
	public FieldMapping (Context context, int accountId, int contactId) {
		this (context, accountId, contactId, -1);
	}
	
	public FieldMapping (Context context, int accountId, int contactId, int id) {
		this.context = context;
		this.accountId = accountId;
		this.contactId = contactId;
		this.entryId = id;
	}
	
	public int getMappingInt (String fieldName, int defVal) {
		FieldMapValue value = (FieldMapValue) mappings.get(fieldName);
		return (value == null) ? defVal : value.value;
	}
	
	public List getMappingList (String fieldName) {
		FieldMapValue value = (FieldMapValue) mappings.get(fieldName);

		return (value == null) ? null : value.values;
	}

	public void readFrom(byte[] recordData) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(recordData);

		ObjectInputStream dis = new ObjectInputStream(bais);
		// Blob layout: an int version (only 1 is accepted), then records each preceded by a true
		// boolean holding a UTF name, an int value and a serialized list; a false boolean ends the
		// list.
		int version = dis.readInt();
		if (version != 1) {
			throw new IOException("Unsupported version "+version);
		}
		HashMap map = new HashMap();
		while (dis.readBoolean()) {
			String name = dis.readUTF();
			int key = dis.readInt();

			List list = (List)Serializer.deserialize(dis);
			map.put(name, new FieldMapValue(this, list, key, false));
		}
		// The map is swapped in only after the whole blob is read, so an exception leaves the
		// previous mappings in place.
		mappings = map;
	}
	
	public static FieldMapping load (Context context, int accountId, int contactId, boolean create) {
		FieldMapping entry = null;
        String[] result_columns = new String[] { "_id", "mappings" };
        String where = (new StringBuilder()).append("account_id").append("=").append(accountId).append(" AND ").append("contact_id").append("=").append(contactId).toString();
        Cursor cursor = context.getContentResolver().query(FieldMap.fieldMapUri, result_columns, where, null, null);
        
        try {
	        // Only the first matching row is used; if its blob fails to decode, the entry is
	        // discarded and the failure logged.
	        if (cursor != null && cursor.moveToFirst()) {
	        	entry = new FieldMapping(context, accountId, contactId, cursor.getInt(0));
	        	try {
	        		entry.readFrom(cursor.getBlob(1));
	        	} catch (IOException e) {
                	Z7Logger.severe("FieldMapEntry", (new StringBuilder()).append("Failed to deserialize field mapping for entry ").append(accountId).append(" / ").append(contactId).toString());
                	entry = null;
                }
	        }
        } finally {
	        if (cursor != null) cursor.close();
        }

        // With create set, a missing or undecodable row gives an empty mapping with entry id -1
        // instead of null.
        if (entry == null && create) {
        	entry = new FieldMapping(context, accountId, contactId);
        }
        
        return entry;
	}
}
