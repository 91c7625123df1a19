/*
 * Builds a folder identifier whose class depends on the content id, passing item type, id and
 * parent through.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemIdentifier;

public class Z7SyncFolderIdentifierCreator {

	private Z7SyncFolderIdentifierCreator() {}
	 
	public static Z7SyncItemIdentifier create(short contentId, int itemType, int itemId, int parentId) {
		Z7SyncFolderIdentifier result;
		
		// Content 256 gives a mail, 257 a calendar and 282 a feed identifier, the last ignoring
		// itemId; any other content id throws IllegalArgumentException.
		switch (contentId) {
		case 256:
			result =  new Z7MailFolderIdentifier(itemType, itemId, parentId);
			break;
		case 257:
			result =  new Z7CalendarFolderIdentifier(itemType, itemId, parentId); 
			break;
		case 282:
			result =  new Z7FeedFolderIdentifier(itemType, "", parentId); 
			break;
		default:
             throw new IllegalArgumentException("Can't create folder ID for content " +
                     contentId);
		}
		
		return result;
	}
}
