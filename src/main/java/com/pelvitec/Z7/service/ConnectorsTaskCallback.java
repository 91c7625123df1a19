/*
 * Receives the outcome of a task run for an account and routes it to an
 * AvailableConnectorsCallback. An available-connectors task that succeeds passes the feed entry
 * stored under key 10009 to CommonAdapter.handleConnectorsResponse, together with the account id
 * and the connectors list. A failure becomes an ErrorResult. A profile-update task reports only
 * the UPDATE_PROFILE_FAILED result.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.List;

class ConnectorsTaskCallback implements SearchListener {
	final AvailableConnectorsCallback callback;
	final int accountId;
	final List connectors;
	final CommonAdapter service;

	ConnectorsTaskCallback(CommonAdapter service, AvailableConnectorsCallback clientCallback, int accountId, List connectors) {
		this.service = service;
		this.callback = clientCallback;
		this.accountId = accountId;
		this.connectors = connectors;
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		Z7Logger.finest("Z7CommonAdapter", "----------> notifyCoreTaskListener Task:" + task + " result:" + result + "   handler:" + service.context.getHandler());

		// Any exception, including one thrown by the callback, is logged and not rethrown, so the
		// task side never sees it.
		try {
			if (task.getType() == SdTaskType.SEND_UPDATE_PROFILE) {
				// Any other result for a profile update sends nothing to the callback.
				if (result == Result.UPDATE_PROFILE_FAILED) {
					callback.onError(new ErrorResult(Integer.valueOf(result.getCode()), "", ""));
				}
			} else if (task.getType() == SdTaskType.GET_AVAILABLE_CONNECTORS) {
				if (Result.isSuccess(result)) {
					FeedEntry feedEntry = task.getFeedEntry(10009);
					service.handleConnectorsResponse(accountId, connectors, callback, feedEntry);
				} else {
					// A Failure stored under key 10009 takes precedence and its error's hash code
					// becomes the error code; otherwise the task result's own code is used.
					if (task.getArgument(10009) instanceof Failure) {
						Failure failure = (Failure) task.getArgument(10009);
						callback.onError(new ErrorResult(Integer.valueOf(failure.getError().hashCode()), "", ""));
					} else {
						callback.onError(new ErrorResult(Integer.valueOf(result.getCode()), "", ""));
					}
				}
			} else {
				Z7Logger.severe("Z7CommonAdapter", "[doGetConnectors] Unexpected task type " + task.getType());
			}
		} catch (Exception e) {
			Z7Logger.severe("Z7CommonAdapter", "doGetConnectors", e);
		}
	}

}
