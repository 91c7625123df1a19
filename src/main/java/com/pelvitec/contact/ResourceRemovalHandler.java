package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.task.SDTask;

import java.util.Iterator;
import java.util.List;

/**
 * After a successful request, the response handling has already reported each resource (stored,
 * lacking, or asked for its data). After a failed request, it reports every given resource as not
 * stored.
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
		if (Result.isFailure(result)) {
			for (Iterator i = resourceIds.iterator(); i.hasNext();) {
				// The list must hold only ResourceId entries, or this cast throws
				// ClassCastException.
				ResourceId id = (ResourceId) i.next();
				settings.notifyFailed(id);				
			}		
		}
	}
}
