/*
 * Turns a failed connector fetch's ErrorResult into feedback on the connectors-list activity.
 * Cases are checked in order: service unavailable, subscription errors the owner handles, fatal
 * errors that end the activity, and silent errors. Anything else falls through to a general error
 * message.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

class ErrorResultCallback implements Callback {
	
	final SubmitCallback parent;

	ErrorResultCallback(SubmitCallback submitCallback) {
		this.parent = submitCallback;
	}

	@Override
	public void onResult(final Object arg) {
		showError((ErrorResult) arg);
	}	
	
	public void showError(final ErrorResult svcErr) {

		// Nothing is shown once the activity is finishing, so no dialog is raised over a closing
		// window.
		if (parent.owner.isFinishing()) {
			return;
		}
		
		if (svcErr.equals(Result.SERVICE_UNAVAILABLE)) {
			parent.owner.showError(0, parent.owner.stringResources.getErrorText(ErrorCode.SERVICE_UNAVAILABLE.hashCode()));
			return;
		}
		
		String msg = null;
		int error = svcErr.getErrorCode();
		
		if(parent.owner.handleSubscriptionError(error)) {
			return;
		}
		
		if (error == ErrorCode.FATAL_ERROR.hashCode()) {
			new AlertDialog.Builder(parent.owner)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.general_error_text)
				.setMessage(parent.owner.stringResources.getErrorText(error))
				.setNeutralButton(R.string.button_ok, new DismissFinishListener(this))
				.create().show();
			return;
		}
		
		if (error == Result.SILENT_ERROR.code()) {
			// no message is shown for this code
			return;
		}
		
		// The message is chosen in this order: code -100 gives the SIM-required text, then the
		// result's own message, then the text mapped from its error code.
		if (error == -100) {
			msg = parent.owner.stringResources.getString(R.string.sim_required);
		} else if (svcErr.hasMessage()) {
			msg = svcErr.getMessage();
		} else if (svcErr.hasErrorCode()) {
			msg = parent.owner.stringResources.getErrorText(error);
		}

		// A missing or empty message falls back to the generic connection failure text.
		if (msg == null || msg.equals("")) {
			msg = parent.owner.getResources().getString(R.string.connection_failure);
		}
		
		parent.owner.showError(Result.CONNECTION_FAILURE.code(), msg);
	}
	

}
