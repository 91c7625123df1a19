/*
 * Converts between FeedEntry maps keyed by small integer ids and ResourceId objects. create reads
 * keys 101 to 106 from one map, or from each map in a list, and builds a ResourceId. toIntArrayMap
 * writes the set fields back under the same keys. The content type travels as a one-element list
 * under 105 and the modification time under 106.
 */
package com.pelvitec.Z7.service.resources;

import android.text.TextUtils;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Z7ResourceId {
	public static ResourceId create(final FeedEntry idMap) {
		final String uniqueId = idMap.getString(101);
		final String baseId = idMap.getString(102);
		final List<String> list = idMap.getList(105);
		
		final String contentType = getContentTypeFromList(list);
		final String provisioningId = idMap.getString(103);
		final String locale = idMap.getString(104);
		
		final long timestamp = idMap.getLong(106, 0L);
		Date lastModified = null;
		// A missing or non-positive timestamp (the default is 0) leaves lastModified null instead
		// of producing the epoch date.
		if (timestamp > 0) {
			lastModified = new Date(timestamp);
		}
			
		return new ResourceId(uniqueId, baseId, contentType, provisioningId, locale, lastModified);
	}
	
	private static String getContentTypeFromList(List<String> list) {
		String contentType = null;
		if (list != null) {
			// Only the first element is used, e.g. ["a","b"] yields "a"; a null or empty list
			// gives a null content type.
			if (!list.isEmpty()) {
				contentType = list.get(0);
			}
		}
		return contentType;
	}

	public static List<ResourceId> create(List<FeedEntry> idMapList) {
		List<ResourceId> results = null;
		
		// A null input list returns null, not an empty list; otherwise the results keep the input
		// order.
		if (idMapList != null) {
			results = new ArrayList<ResourceId>();
			for (FeedEntry idMap : idMapList) {
				results.add(create(idMap));
			}
		}
		
		return results;
	}
	
	public static FeedEntry toIntArrayMap(ResourceId resId) {
		final FeedEntry map = new FeedEntry();

		final String uniqueId = resId.getUniqueId();
		final String baseId = resId.getBaseId();
		final String contentType = resId.getContentType();
		final String provisioningId = resId.getProvisioningId();
		final String locale = resId.getLocale();
		final Date lastModified = resId.getLastModifiedTimestamp();
		
		// Null or empty strings are left out of the map entirely rather than stored as empty
		// values.
		if(!TextUtils.isEmpty(uniqueId))
			map.put(101, uniqueId);
		
		if(!TextUtils.isEmpty(baseId))
			map.put(102, baseId);
		
		// The content type is wrapped in a one-element list, matching how create reads key 105.
		if(!TextUtils.isEmpty(contentType)){
			List<String> list = new ArrayList<String>();
			list.add(contentType);
			map.put(105, list);
		}
		
		if(!TextUtils.isEmpty(provisioningId))
			map.put(103, provisioningId);
		
		if(!TextUtils.isEmpty(locale))
			map.put(104, locale);
		
		if(lastModified != null)
			map.put(106, lastModified);

		return map;
	}
	
}
