/*
 * Reports the outcome of a MoveItems task through the owning handler's account email reporter:
 * begin records a failed move and end records a successful one.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.TaskListener;
import com.pelvitec.Z7.service.reporting.TransferResult;

class SyncResultCallback implements TaskListener
{
	/**
	 * Supplies the account whose reporter receives each move result.
	 */
	final EasSyncContentHandler owner;

	SyncResultCallback(EasSyncContentHandler owner)
	{
		this.owner = owner;
	}

	@Override
	public void begin()
	{
	    owner.getAccount().getReporter().getEmailHelper().reportEmailMove(TransferResult.FAIL);
	}

	@Override
	public void end()
	{
        owner.getAccount().getReporter().getEmailHelper().reportEmailMove(TransferResult.OK);
	}
	
}
