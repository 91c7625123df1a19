package com.pelvitec.Z7.service.account;

import com.pelvitec.sync.FeedFolderIdentifier;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;

/**
 * 
 * An {@link ItemKey} factory.
 *
 */
public class FolderFactory {

	/**
	 * Only the static createFolder is meant to be used; the private constructor blocks instances.
	 */
	private FolderFactory() {
		
		// prevent class instantiation
	}
	
	/**
	 * Creates a folder identifier based on the specified content type.
	 * 
	 * @param contentId the content type
	 * @param currentSyncId the current sync id
	 * @param nextSyncId the next sync id
	 * @param nativeId the native id
	 * 
	 * @return the folder identifier
	 */
	public static ItemKey createFolder(short contentId, int currentSyncId, int nextSyncId, int nativeId) {

		final SyncItem folder;
		
		// Only content ids 256, 257 and 282 produce a key; any other id, 258 included, throws
		// IllegalArgumentException and never returns null.
		switch(contentId) {
		case 256:
			folder = new FolderIdentifier(currentSyncId, nextSyncId, nativeId);
			break;
		case 257:
			folder = new CalendarFolderIdentifier(currentSyncId, nextSyncId, nativeId);
			break;
		case 282:
			// For content 282 the nextSyncId argument is not passed on.
			folder = new FeedFolderIdentifier(currentSyncId, "", nativeId);
			break;
		default:
			throw new IllegalArgumentException("Can't create folder ID for content " + contentId);
		}
			
		return folder;
	}

}
