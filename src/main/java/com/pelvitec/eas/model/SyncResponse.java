/*
 * Carries one sync result: the inherited value as sync key, the collection it concerns, a
 * SyncResponses object created with each instance, and flags for more data and resync.
 */
package com.pelvitec.eas.model;

public class SyncResponse extends ValueHolder {
	
	/** Flag indicating whether there is more data available */
	private boolean moreAvailable;
	
	/** Flag indicating whether resync is required */
	private boolean resyncRequired=false;

	/** First collection of the response */
	private SyncChanges firstCollection;
	
	/**
	 * Created once per instance and never replaced; callers fill it through getChanges.
	 */
	private SyncResponses changes = new SyncResponses();
	
	private SyncChanges collection;
	
	public SyncResponse (SyncChanges collection) {
		super();
		this.collection = collection;
	}
	
	public SyncResponse() {
		// Supplies a fresh SyncChanges so getSyncSummary and toString have a collection to read.
		this (new SyncChanges());
	}
	

	public SyncChanges getCollection ( ) {
		return collection;
	}

	public SyncResponses getChanges () {
		return changes;
	}
	
	public String getSyncSummary() {
		// Dereferences the collection, so a response built with a null collection throws here and
		// in toString.
		return "SyncKey: "+getValue()+"; collectionId: "+ getCollection().getFolderId();
	}
	
	
	/**
	 * Returns a string-representation of this response
	 * 
	 * @return a string-representation of this response
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(256);
		builder.append("===============START EasSyncResponse Content    ===============\n")
			.append(collection.toString())
			.append(changes.toString())
			.append("===============EasSyncResponse Content END      ===============\n");
		return builder.toString();
	}

	public boolean isResyncRequired() {
		return resyncRequired;
	}

	public void setResyncRequired(boolean resyncRequired) {
		this.resyncRequired = resyncRequired;
	}

	public SyncChanges getFirstCollection() {
		// Starts null and changes only through setFirstCollection, independent of collection.
		return firstCollection;
	}

	public void setFirstCollection(SyncChanges firstCollection) {
		this.firstCollection = firstCollection;
	}

	public boolean isMoreAvailable() {
		return moreAvailable;
	}

	public void setMoreAvailable(boolean moreAvailable) {
		this.moreAvailable = moreAvailable;
	}
}
