/*
 * Holds one field mapping for its owning FieldMapping: an int value, a list of values and a
 * persisted flag.
 */
package com.pelvitec.contact;

import java.util.List;

class FieldMapValue {
	final FieldMapping owner;

	public FieldMapValue (FieldMapping owner, List _values, int _value, boolean _persisted) {
		this.owner = owner;
		values = _values;
		value = _value;
		persisted = _persisted;
	}
	
	public boolean persisted = false;
	public int value = 0;
	public List values;
	
}
