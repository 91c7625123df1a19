package com.pelvitec.j;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.codec.VarInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of dictionaries based on field number. Implied responsibility to reset and clear dictionaries
 * and keep a set of reused dictionaries 
 */
class DictionarySet extends FeedEntry {
	private List pool;
	
	// returns the dictionary of the field, reusing a pooled one when available
	public StringDictionary dictionaryFor(int t) {
		StringDictionary d = (StringDictionary) get(t);
		if (d == null) {
			if (pool != null && !pool.isEmpty()) {
				d = (StringDictionary) pool.remove(0);
			} else {
				d = new StringDictionary();
			}
			put(t, d);
		}
		return d;
	}
	
	public void rollbackAll() {
		for (int i = 0; i < count; i++) {
			((StringDictionary) entries[i]).rollback();
		}
	}
	
	public void commitAll() {
		for (int i = 0; i < count; i++) {
			((StringDictionary) entries[i]).commit();
		}
	} 
	
	public void releaseAll() {
		if (!isEmpty()) {
			if (pool == null) {
				pool = new ArrayList();
			}
			for (int i = 0; i < count; i++) {
				StringDictionary s = (StringDictionary) entries[i];
				s.reset();
				if (!pool.contains(s)) { // just checking
					pool.add(s);
				}
			}
			clear();
		}
		
	}
	
	public int encodedSize() {
		int size = 0;
		for (int i = 0; i < count; i++) {
			size += ((StringDictionary) entries[i]).encodedSize();
		}
		return size;
	}

	public int writeTo(OutputStream out, VarInt b) throws IOException {
		int size = 0;
		for (int i = 0; i < count; i++) {
			size += ((StringDictionary) entries[i]).writeTo(out, b);
		}
		return size;
	}
}
