package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.task.SDTask;

import java.util.Iterator;
import java.util.List;

/**
 * After a successful search, it reports every given resource as loaded. After a failure, it
 * reports nothing.
 */
class ResourceRemovalHandler implements SearchListener {

	List resourceIds;
	final ResourceContentHandler settings;
	
	public ResourceRemovalHandler(ResourceContentHandler settings, List resourceIds) {
		this.settings = settings;
		this.resourceIds = resourceIds;
	}

	@Override
	public void onSearchResult(SDTask searchTask, Result result) {
		if (Result.isSuccess(result)) {
			for (Iterator i = resourceIds.iterator(); i.hasNext();) {
				// The list must hold only ResourceId entries, or this cast throws
				// ClassCastException.
				ResourceId id = (ResourceId) i.next();
				settings.notifyLoaded(id);				
			}		
		}
	}
}
