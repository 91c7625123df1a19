/*
 * Finds and removes from a list the first item whose server id equals the node's server id.
 */
package com.pelvitec.Z7.service.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.model.PropertyItem;
import com.pelvitec.eas.model.PropertyNode;

import java.util.List;

/**
 * Matches on the ID of a PropertyNode.
 */
public class ByIdFinder extends MatchFinder {
	
	private String serverId;

	public PropertyItem findById(PropertyNode node, List<PropertyItem> list) {
		// Set before the search because matches reads it; a null id matches items with null ids.
		serverId = node.getServerId();
		return findAndRemoveFirstMatch(list);
	}

	@Override
	protected boolean matches(PropertyItem o) {
		return TextUtils.equals(serverId, o.getServerId());
	}

}
