/*
 * Routes the outcome of a migration-info task to a MigrationInfoCallback. On success the feed
 * entry stored under key 10009 goes with the account id to CommonAdapter.handleMigrationInfo. On
 * failure an ErrorResult is sent, coded from a Failure under that same key if one is present, else
 * from the result code.
 */
package com.pelvitec.Z7.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

class ProvisioningTaskCallback implements SearchListener {	
	final int accountId;
	final MigrationInfoCallback callback;
	final CommonAdapter service;

	ProvisioningTaskCallback(CommonAdapter service, int accountId, MigrationInfoCallback callback) {
		this.service = service;
		this.accountId = accountId;
		this.callback = callback;		
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		// A RemoteException from either callback path ends the method without any report; other
		// exceptions propagate to the caller.
		try {
			if (Result.isSuccess(result)) {
				FeedEntry feedEntry = task.getFeedEntry(10009);
				service.handleMigrationInfo(accountId, callback, feedEntry);
			} else {
				Object error = task.getArgument(10009);
				if (error instanceof Failure) {
					Failure failure = (Failure) error;
					callback.onError(new ErrorResult(Integer.valueOf(failure.getError().hashCode()), "", ""));
				} else {
					callback.onError(new ErrorResult(Integer.valueOf(result.getCode()), "", ""));
				}

			}
		} catch (RemoteException ignore) {

		}
	}
}
