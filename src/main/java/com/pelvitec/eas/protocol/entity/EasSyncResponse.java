/*
 * Holds what a sync produced: the server's commands for one collection, per-item responses, the
 * local changes that were sent, and two flags that callers set. The no-argument constructor starts
 * with empty command content, and both constructors create a fresh Responses object.
 */
package com.pelvitec.eas.protocol.entity;

/**
 * This class represents the result of a sync operation.
 * 
 */

public class EasSyncResponse<T extends SyncCollection> extends EasSyncKeyContainer {
	
	private ExchangeSyncContent<T> mCommands;
	private ExchangeSyncContent<T> mLocalChanges;
	private Responses mResponses;
	private boolean m_alreadyHandled = false;
	private boolean mFinal;

	public EasSyncResponse(ExchangeSyncContent<T> serverContent)
	{
		mResponses = new Responses();
		mCommands = serverContent;
	}
	
	public EasSyncResponse(){
		this(new ExchangeSyncContent<T>());
	}

	public ExchangeSyncContent<T> getCommands() 
	{
		return mCommands;
	}
	
	public Responses getResponses()
	{
		return mResponses;
	}
	
	public String getLogInfo()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SyncKey: ").append(getSyncKey());
		// Reads the collection id from the command content, so a null content given to the
		// constructor makes this throw.
		builder.append("; collectionId: ").append(getCommands().getCollectionId());
		return builder.toString();
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(256);
		builder.append("===============START EasSyncResponse Content    ===============\n");
		// Dumps commands then responses between fixed start and end banners for logging.
		builder.append(mCommands.toString());

		builder.append(mResponses.toString());
		builder.append("===============EasSyncResponse Content END      ===============\n");
		return builder.toString();
	}

	public boolean isAlreadyHandled() {
		return m_alreadyHandled;
	}

	public void setAlreadyHandled(boolean alreadyHandled) {
		this.m_alreadyHandled = alreadyHandled;
	}

	public ExchangeSyncContent<T> getSentLocalChanges() {
		return mLocalChanges;
	}

	public void setSentLocalChanges(ExchangeSyncContent<T> localChanges) {
		this.mLocalChanges = localChanges;
	}
	
	public boolean isFinal()
	{
		return mFinal;
	}
	
	public void setFinal(boolean b)
	{
		mFinal = b;
	}
	
}
