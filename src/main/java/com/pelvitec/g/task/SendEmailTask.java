/*
 * Sends one EmailMessage as a mail command. execute serializes the message into a TempFile and
 * picks SendMail, SmartReply or SmartForward from the original message, action type and flags. It
 * then sends the file with 90000 as the limit. The response and the temp file are closed
 * afterwards whether sending succeeded or failed. An IOException while writing or sending becomes
 * an ActiveSyncException.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.util.TempFile;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.activesync.http.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SendEmailTask extends EasTask {
	
	public SendEmailTask(EmailMessage request)
	{
		mRequest = request;
	}
	
	@Override
    public Object execute() throws ActiveSyncException {

		TempFile mEmail = null;
		Response response = null;

		try {
			
			//create email body. Contains a file with attachments if any
			mEmail = new TempFile();
			
			// The whole message, with attachments, is written into TempFile before the command
			// is picked and sent.
			writeRequest(mEmail.getOutputStream());
			
			String command = selectCommand();
			
			getLogger().debug("SendEmailTask","Sending email " + command);
			
			logAttachments();
			
			response = sendMessage(command, mEmail.getFile(), 90000);
	
			getLogger().debug("SendEmailTask","Email sent "+command);

			pause( response.getStatus() );

			return null;
			
		} catch (IOException ioe) {
			throw new ActiveSyncException(EasException.CODE_MIME_MESSAGE_SERIALIZATION_FAILED, "Sending email failed", ioe);
		} finally {
			// Reached on every path; response is still null when the failure came before a
			// response arrived.
			Response.close(response);
			if (mEmail != null) {
				mEmail.close();
			}
		}
	}
	
	private void logAttachments()
	{
		List<Attachment> attachments = mRequest.getAttachments();
		if (attachments != null) {
			for (Attachment a : attachments) {
				getLogger().debug("SendEmailTask", "Email attachment name: " + a.fileName + " size: " + a.size);
			}
		}
	}
	
	private void writeRequest(OutputStream ostr) throws IOException {
		mRequest.writeTo(ostr);
	}
	
	private String selectCommand()
	{
		SyncItem original = mRequest.getOriginalMessage();
		// Smart commands need both the original message and its parent collection id; otherwise
		// the message goes out as new mail.
		if (original != null && original.getParentId() != null) {
		    // All of bits 0x70 in the flags must be clear for a smart command; e.g. flags 0x10
		    // forces SendMail even for a reply.
		    final int importance = mRequest.getFlags() & 0x70;
		    if (importance == 0) {
				switch (mRequest.getActionType()) {
				    // Action types 1 and 2 both map to SmartReply and 3 to SmartForward; any other
				    // type falls through to SendMail.
				    case 1: 
				    case 2: {
				        return buildCommandUrl("SmartReply", original);
				    }
				    case 3: {
				        return buildCommandUrl("SmartForward", original);
				    }
				    default: break;
				}
		    }
		}
		return "SendMail" + "&SaveInSent=T";
	}

	/**
	 * @param requestType command to wrap
	 * @param original SyncItem to refer.
	 * @return command with the item and collection ids of the original
	 */
	private String buildCommandUrl(String requestType, SyncItem original)
	{
		// e.g. SmartReply with server id 5:1 and parent 5 gives
		// SmartReply&SaveInSent=T&ItemId=5:1&CollectionId=5.
		return requestType + "&SaveInSent=T" + "&ItemId="+original.getServerId()+"&CollectionId="+original.getParentId();
	}

	@Override
	public String getTaskName() {
		return "SendEmailTask";
	}

	private EmailMessage mRequest;
}
