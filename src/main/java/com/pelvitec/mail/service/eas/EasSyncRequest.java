/*
 * Carries the inputs of one sync: a shared change listener, a folder list, feed settings and a
 * forced flag. All are set in the constructor, and there are no setters. The folder list is kept
 * as passed, not copied.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.util.FeedEntry;

import java.util.List;

public class EasSyncRequest {

	private ChangeListener sharedState;
	
	private boolean forced;
	
	private List folders;
	
	private FeedEntry settings;
	
	public EasSyncRequest(ChangeListener sharedState, List folders, FeedEntry settings, boolean forced) {
		this.sharedState = sharedState;
		this.forced = forced;
		this.folders = folders;
		this.settings = settings;
	}
	
	public ChangeListener getSharedState() {
		return sharedState;
	}
	
	public boolean isForced() {
		return forced;
	}
	
	public List getFolders() {
		return folders;
	}
	
	public FeedEntry getSettings() {
		return settings;
	}
}
