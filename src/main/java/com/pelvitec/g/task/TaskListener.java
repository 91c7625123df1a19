/*
 * Receives task start, error, success and finish notifications from EasTask.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;

public interface TaskListener {
	void onStart();
	void onError(ActiveSyncException e);
	void onSuccess(Object result);
	void onFinish();
}
