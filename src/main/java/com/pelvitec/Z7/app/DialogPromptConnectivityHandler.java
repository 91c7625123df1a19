/*
 * Asks the user through a yes/no dialog whether to resume or to allow roaming, and answers the
 * given ServiceCallback with true or false. mDialog holds the one prompt currently open; button
 * listeners answer and then clear it, while cancelling answers false.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.api.ConnectivityHandler;
import com.pelvitec.Z7.api.ServiceCallback;

public class DialogPromptConnectivityHandler implements ConnectivityHandler
{
	/**
	 * The prompt currently showing, or null once a button has answered it.
	 */
	private AlertDialog mDialog;
	private final Context m_context;

	public DialogPromptConnectivityHandler(Context context)
	{
		m_context = context;
	}

	public void requireResume(final ServiceCallback<Boolean> allowResume)
	{
		showDialog(allowResume, R.string.settings_resume_required);
	}

	public void requireRoaming(final ServiceCallback<Boolean> allowRoaming)
	{
		showDialog(allowRoaming, R.string.settings_roaming_warning);
	}

	private void showDialog(final ServiceCallback<Boolean> allowResume, int message)
	{
		// Only one prompt is shown at a time. cancel() fires the cancel listener, so the
		// earlier prompt's callback is answered with a refusal.
		if (mDialog != null)
			mDialog.cancel();
		
		mDialog = new AlertDialog.Builder(m_context).setMessage(message).setPositiveButton(R.string.button_yes,
				listener(allowResume, true)).setNegativeButton(R.string.button_no, listener(allowResume, false)).setOnCancelListener(cancelListener(allowResume)).create();
		mDialog.show();
	}

	/**
	 * The mDialog null check means a click arriving after the field was cleared sends no answer.
	 * dismiss does not trigger the cancel listener, so a button press yields exactly one callback.
	 */
	private DialogInterface.OnClickListener listener(final ServiceCallback<Boolean> canConnect, final boolean response)
	{
		return new DialogInterface.OnClickListener() {
            
			public void onClick(DialogInterface dialog, int whichButton) {
			
				if (mDialog != null)
				{
					canConnect.onComplete(response);
					mDialog.dismiss();
					mDialog = null;
				}
			}
		};
	}
	
	/**
	 * Cancelling, whether by the user or by showDialog replacing the prompt, always answers false
	 * and leaves mDialog as it is.
	 */
	private DialogInterface.OnCancelListener cancelListener(final ServiceCallback<Boolean> canConnect)
    {
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface dialog)
            {
                canConnect.onComplete(false);
            }};
        return listener;
    }
}
