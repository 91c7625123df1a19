/*
 * Wraps a SendEmailTask for one message and handles the local bookkeeping around it. Both success
 * and failure report a transfer result that depends on the message's action type. A failed task
 * drops the item's sent id before the base failure handling runs.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncContentHandler;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.g.task.SendEmailTask;

import java.util.List;
import java.util.logging.Level;

/**
 * Sends one message through the sync layer. On success it drops the sent id and the local item,
 * reports the result, then deletes the sent mail (folder deleteFrom, local id deleteCount) from local mail.
 */
public class EasSendEmailTask extends EasTask {

	private final EmailMessage message;
	private int deleteFrom, deleteCount;
	private int itemId;
	/**
	 * Fetched once from the account's data store in the constructor; onSuccess locks on it.
	 */
	private final EasSyncContentHandler contentHandler;

	public EasSendEmailTask(int deleteFrom, int deleteCount, EmailMessage record, int itemId, EasEventHandler handler) {
		super(SdTaskType.EAS_SEND_EMAIL, handler);
		this.message = record;
		this.deleteFrom = deleteFrom;
		this.deleteCount = deleteCount;
		this.itemId = itemId;
		contentHandler = (EasSyncContentHandler)handler.getAccount().getDataStore((short) 256);
	}

	@Override
	public void execute() {
		getTaskAccount().getAccount().getEmailService();
		submitTask(new SendEmailTask(message));
	}


	@Override
	protected void handleTaskFailed() {
		// Removes the sent id through a freshly fetched store, then lets the base class handle the
		// failure.
		EasSyncContentHandler syncHandler = (EasSyncContentHandler) getTaskAccount().getAccount().getDataStore((short) 256);
		syncHandler.removeSentId(itemId);
		super.handleTaskFailed();
	}

	@Override
	protected void onSuccess() {
		// The sent id, the item and the saved delivery log are changed while holding this
		// handler's lock, so other code synchronized on it never sees only part of the update.
		synchronized (contentHandler) {
			contentHandler.removeSentId(itemId);
			contentHandler.removeItem((short)1, itemId);
			contentHandler.getDeliveryLog().save();
		}
		// OK is reported before the local delete, so a delete failure below is only logged and
		// does not change the report.
		reportResult(TransferResult.OK);
		try {
			getTaskAccount().getAccount().getEmailService().deleteMail(deleteFrom, deleteCount);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Z7SendEmailTask", "[ADC.deleteMailLocal] failed", e);
			}
		}
	}

	private void reportResult(TransferResult result) {
		EmailReportHelper helper = getAccount().getReporter().getEmailHelper();
		// Action type 0 counts as sent, 1 and 2 as reply, and 3 as forward. Other values report no
		// message event, but each attachment is still reported with its size and extension.
		switch (message.getActionType()) {
			case 0:
				helper.reportEmailSent(result, message.getBodySize());
				break;
			case 1:
			case 2:
				helper.reportEmailReply(result, message.getBodySize());
				break;
			case 3:
				helper.reportEmailForward(result, message.getBodySize());
				break;
		}
		List<Attachment> attachments = message.getAttachments();
		if (attachments != null){
			for (Attachment attachment : attachments) {
				helper.reportEmailAttachmentSent(result, attachment.size, attachment.getFileExtension());
			}
		}
	}

	@Override
	protected boolean onFailure(ActiveSyncException ex) {
		// Reports FAIL for the message and each attachment, then returns false.
		reportResult(TransferResult.FAIL);
		return false;
	}

}
