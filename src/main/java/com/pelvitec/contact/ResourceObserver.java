/*
 * A pair of callbacks fired when a resource is added or removed.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.resources.ResourceId;

public interface ResourceObserver {
	public void onResourceRemoved(ResourceId resource);
	public void onResourceAdded(ResourceId resource);
}
