/*
 * Implements MailService for one account id by wrapping each request in a call object and giving
 * it to the shared ServiceDispatcher, which later supplies the IZ7Email that the object works on.
 * Three routes are used: start for plain calls, checkThenRun with the account id, and
 * checkWithFallback, which also takes the LifecycleCallback. getFolder and getMessageActions
 * return local objects tied to an EmailRef of this account. isFolderValid is the only synchronous
 * remote call, made on the object from getState.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.common.IZ7Email;

import java.util.Map;

public class MailServiceImpl implements MailService
{
    /**
     * Package-visible so that each call object can read it from its owner when it is invoked.
     */
    final int accountId;
    
    private final ServiceDispatcher service;

    public MailServiceImpl(int accountId, ServiceDispatcher service)
    {
        this.accountId = accountId;
        this.service = service;
    }
    
    @Override
    public MessageController getFolder(long messageId, int folderId)
    {
        // Each call builds a new FolderSession from the message id, the folder id and this
        // account.
        return new FolderSession(
        		new EmailRef(messageId, folderId, accountId), 
        		service);
    }
    
    @Override
    public void clearFolders()
    {
    	service.checkThenRun(new ClearFolderCall(this), accountId);
    }
    
    @Override
    public void setUriState(Uri uri, int state)
    {
    	// setUriState, saveAttachment and updateEmail all go through start without the account
    	// check, and their call objects receive the Uri as given.
    	this.service.start(new UriIntCall(this, uri, state));
    }

    @Override
    public void checkExists(Uri uri, Callback callback)
    {
    	this.service.checkThenRun(new MessageExistsCall(this, uri, callback), accountId);
    }

    @Override
    public void saveAttachment(Uri uri, AttachmentInfoBuilder info)
    {
        this.service.start(new UriAccountCall(this, uri, info));
    }

    @Override
    public void updateEmail(Uri uri, EmailDataHolder data)
    {
    	this.service.start(new UriValuesCall(this, uri, data));
    }
    
    @Override
    public void loadCounts(Callback callback)
    {
    	this.service.start(new LoadCountsCall(this, callback));
    }
    
    @Override
    public void getAttachment(Callback callback, Bundle parameters)
    {
    	this.service.start(new GetAttachmentCall(this, callback, parameters));
    }
    
    @Override
    public void insertEmail(EmailDataHolder data, Callback callback)
    {
    	this.service.start(new LoadUriCall(this, data, callback));
    }
    
    @Override
    public void createMessage(MessageController folder, int flag, String mimeType, Callback callback)
    {
    	this.service.start(new CreateMessageCall(this, folder, flag, mimeType, callback));
    }
    
    @Override
    public void checkAccount(LifecycleCallback callback)
    {
    	// Delegates to the public runCheckAccount, which can also be called directly with the same
    	// effect.
    	runCheckAccount(callback);
    }
    
    public void runCheckAccount(LifecycleCallback callback)
    {
    	this.service.checkWithFallback
    			(
    					new CheckAccountCall(this),
    					callback,
    					accountId
    			);
    }
    
    @Override
    public void setProperties(Map propertyMap, LifecycleCallback callback)
    {
    	SetAccountCall call = new SetAccountCall(this, propertyMap);
		this.service.checkWithFallback(call, callback, accountId);
    }
    
    @Override
    public boolean isFolderValid(String folderType)
    {
    	boolean valid;
    	// Readiness is checked first, so getState (the bound remote) is used only once the service reports ready.
    	if (!this.service.isReady())
    	{
    		valid = false;
    	}
    	else
    	{
    		valid = false;
    		try
    		{
    			// 256 is the same value CheckAccountCall and LoadCountsCall pass. getState must
    			// return an IZ7Email.
    			valid = ((IZ7Email) this.service.getState()).hasPermission(accountId, 256, folderType);
    		}
    		catch (RemoteException exception)
    		{
    			// a failed remote call leaves the result false
    		}
    	}
    	return valid;
    }
    
    @Override
    public MessageActions getMessageActions(long messageId, int folderId)
    {
    	return new MessageActionsImpl
    	(
    		new EmailRef(messageId, folderId, accountId), 
    		this.service
    	);
    }

   @Override
   public void refreshFolders()
   {
	   // Ends in the engine's enable for this account, through ResetFoldersCall.
	   this.service.start(new ResetFoldersCall(this));
   }
    
   @Override
   public void updateFolders(LifecycleCallback callback)
   {
	   // The same LifecycleCallback goes into the call, where UpdateFoldersListener reports the
	   // folder result, and also to checkWithFallback itself.
	   UpdateFoldersCall call = new UpdateFoldersCall(this, callback);
       this.service.checkWithFallback(call, callback, accountId);
   }
   
   @Override
   public void syncFolders()
   {
   	   // Ends in setActiveAccount for this account, through SyncAllCall.
   	   this.service.start(new SyncAllCall(this));
   }
}
