package com.pelvitec.Z7.service.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.model.PropertyItem;

import java.util.List;

/**
 * Finder that matches items based on their name property.
 */
public class ByNameFinder extends MatchFinder {

	private String name;

	/**
	 * The name is kept in a field that matches() reads, so one instance must not serve concurrent
	 * searches.
	 */
	public PropertyItem findByName(String name, List<PropertyItem> list) {
		this.name = name;
		return findAndRemoveFirstMatch(list);
	}

	@Override
	protected boolean matches(PropertyItem o) {
		// The name is the client id that an add carries. TextUtils.equals lets a null name match
		// items whose client id is null.
		return TextUtils.equals(name, o.getMessageId());
	}

}
