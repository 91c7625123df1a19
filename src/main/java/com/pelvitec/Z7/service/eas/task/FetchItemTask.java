/*
 * Fetches one email message's body and attachments from the server and hands the outcome to the
 * listener given to the constructor. execute builds the message from the sync item identifier,
 * finds its parent folder and that folder's sync key, and submits a network fetch through
 * submitTask. When the request succeeds, the inherited EasTask flow stores the response under
 * 10009 and calls onSuccess, which passes the first returned message to handleMessage. On an error
 * or an empty response, notifyFailure reports a failure instead, and both paths fill the result
 * through fillResult.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.mail.service.eas.AccountPreferences;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.contact.EmailSync;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.NamedValues;
import com.pelvitec.calendar.sync.MailFetcher;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;
import com.pelvitec.sync.SyncItemIdentifier;

import java.util.ArrayList;
import java.util.List;

public class FetchItemTask extends EasTask 
{
	private SyncItemIdentifier item;
	private long itemId;
	private EmailMessage message;
	private Folder folder;
	private SearchListener listener;
	private String mimeType;
	private int start;
	/**
	 * End of the body range passed to MailFetcher.setRange in execute.
	 */
	private int end;

	public FetchItemTask(SyncItemIdentifier item,
						 long itemId,
						 String bodyType,
						 EasEventHandler taskAccount,
						 int start,
						 int end,
						 SearchListener listener) 
	{
		super(SdTaskType.EAS_FETCH_ITEM, taskAccount);
		this.item     = item;
		this.itemId   = itemId;
		this.listener = listener;
		this.mimeType = bodyType;
		this.start    = start;
		this.end      = end;
	}

	@Override
	public void execute()
	{
		EmailMessage msg = new EmailSync(getEasAccount()).createEmailMessage(item);
		message = msg;

		msg.setRead("text/html".equals(mimeType));
		
		// The fetched text becomes the whole body in the provider (BodyDownloadListener), so the
		// body is asked for from its beginning, up to end.
		MailFetcher.setRange(msg, 0, end);
		
		AccountPreferences folderRunner = getEasAccount().getAccountPreferences();
		folder = folderRunner.getFolderStore().findFolderByServerId(msg.getParentId());
		
		// Sync key of the message's parent folder; onSuccess replaces it when the response carries
		// a new one.
		String key = folderRunner.getSyncKeyMap().getKeyOrDefault(msg.getParentId());
		com.pelvitec.g.task.FetchItemTask task = new com.pelvitec.g.task.FetchItemTask(key, folder, msg);
		
		if(getEasAccount().isHotmailServer())
		{
			task.setSyncHandler(new CacheFileFactory(getEasAccount()));
		}
		// submitTask makes this task the request's listener before submitting it to the account's
		// sync session, so the response returns through onSuccess(Object) or onError.
		submitTask(task);
	}

	private void handleMessage(EmailMessage message) 
	{
		fillResult(message);
		
		// Setting body content
		putValue(17, message.getBody());
		
		//Setting attachments 
		List<Attachment> attachments = message.getAttachments();
		
		if(attachments != null)
		{
			List<Object> attachList = new ArrayList<Object>(attachments.size());
			
			for(Attachment a :  attachments)
			{
				Object attach = EmailSync.toAttachment(a);
				attachList.add(attach);
			}		
			putValue(7, attachList);
		}
		
		getAccount().getReporter().getEmailHelper().reportEmailReadMore(TransferResult.OK);
		listener.onSearchResult(this, Result.SUCCESS);
	}

	private void notifyFailure() 
	{
		getAccount().getReporter().getEmailHelper().reportEmailReadMore(TransferResult.FAIL);
		fillResult(message);
		listener.onSearchResult(this, Result.FAILURE);
	}
	
	/**
	 * Put all necessary values into the result bundle to notify GUI about the operation result
	 */
	private void fillResult(EmailMessage message) 
	{
		// fillResult runs on both the success and the failure path, so the listener always finds
		// the item id under 15, the content type under 16, and 0 and -1 under 4 and 11.
		putValue(15, itemId);	
		// the content type of the fetched body, which BodyDownloadListener reads back
		putValue(16, EmailSync.contentTypeOf(message));
		setIntValue(4, 0);
		setIntValue(11, -1);		
	}



	@Override
	protected boolean onFailure(ActiveSyncException exception)
	{
		// Returning false lets resolveFailure in EasTask map the exception code to a Failure, so
		// the task completes as FAILURE unless the code is one of the policy codes.
		notifyFailure();
		return false;
	}

	@Override
	protected void onSuccess()
	{
		NamedValues resultMessage = (NamedValues) getValue(10009);	
		List<EmailMessage> messages = resultMessage.getValues();
		// A null or empty list means the server sent no message, and this is reported to the
		// listener as a failure.
		if(messages == null || messages.isEmpty())
		{
			notifyFailure();
		}
		else
		{
			// Only the first message is used; any others in the response are ignored.
			EmailMessage message = messages.get(0);			
			
			handleMessage(message);
			// The response name is stored as the folder's new sync key, under the folder's server
			// id, for the next fetch.
			if(resultMessage.getName() != null)
			{
				getEasAccount().getAccountPreferences().getSyncKeyMap().putKeyValue(folder.getServerId(), resultMessage.getName());
			}
		}
	}

    public String getMimeType()
    {
        return mimeType;
    }
}
