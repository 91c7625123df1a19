package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.model.PropertyItem;

import java.util.Iterator;
import java.util.List;

/**
 * A MatchFinder is a construct for removing the first matched item in a list.
 * Match criteria must be set up in sub-classes.
 */
public abstract class MatchFinder {
	
	/**
	 * Sub-classes must override this method with a suitable match criteria.
	 * Returns true if the object is a match and should be removed from the list.
	 * @param o The object to try to match against the criteria. 
	 */
	protected abstract boolean matches(PropertyItem o);
	
	/**
	 * Loops through a list and removes the first match based on the sub-classes
	 * criteria. Note that this always removes and returns the first match, so
	 * multiple matches should be handled by calling this method multiple times.
	 * @param list The list of PropertyItems to go through and try to find a
	 * match. 
	 * @return The first matched item that was removed from the list. Returns
	 * null if no items matched the specified criteria.
	 */
	protected PropertyItem findAndRemoveFirstMatch(List<PropertyItem> list) {
		// Removing through the iterator avoids a ConcurrentModificationException. The list must
		// support removal. The loop stops at the first match, so later matches stay in the list.
		Iterator<PropertyItem> iter = list.iterator();
		while (iter.hasNext()) {
			PropertyItem o = iter.next();
			if (matches(o)) {
				iter.remove();
				return o;
			}
		}
		return null;
	}

}
