/*
 * Runs log gathering behind a progress dialog. onCreate shows dialog 23, sends message 1 to
 * SendLogsHandler and schedules SendLogsDismissTask 30 seconds later through the dialog helper.
 * Error cases use dialog ids 2 to 5, each an alert with an OK button. Cancelling any dialog
 * created here marks the run as cancelled and finishes the activity, and onPause removes the
 * pending timeout.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * An Activity that gathers and sends the logs.
 */
public class SendLogs extends Z7AppBaseActivity implements
                        DialogInterface.OnCancelListener,
                        DialogInterface.OnDismissListener {

    /**
     * Set by onCancel when any dialog built in onCreateDialog is cancelled.
     */
    boolean  cancelled  = false;
    Runnable timeoutRunnable;
    Handler  handler    = new SendLogsHandler(this);

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        showDialog(23);
        timeoutRunnable = new SendLogsDismissTask(this);
        handler.obtainMessage(1).sendToTarget();
        //send the dismiss event with some delay
        getDialogHelper().postDelayed(
                                        timeoutRunnable,
                                        30000L);

    }

    /** Creates the progress dialog and the error dialogs. */
    protected Dialog onCreateDialog(int id) {
        // Id 23 builds the progress dialog and ids 2 to 5 build alerts through errBuilder. An
        // unknown id is logged and left to the superclass.
        Dialog dialog = null;
        AlertDialog.Builder errBuilder = null;

        switch (id) {

            case 23: {
                dialog = new SendLogsProgressDialog(this, this);
                break;
            }

            case 2: {
                errBuilder = new AlertDialog.Builder(this).setMessage(
                                                getString(R.string.memory_card_not_available));
                break;
            }
            case 3: {
                errBuilder = new AlertDialog.Builder(this).setMessage(
                                getString(R.string.error_log_gathering_failed));
                break;
            }
            case 4: {
                errBuilder = new AlertDialog.Builder(this).setMessage(
                        getString(R.string.error_no_logs_found));
                break;
            }
            case 5: {
                errBuilder = new AlertDialog.Builder(this).setMessage(
                        getString(R.string.error_no_sender_activity));
                break;
            }

            default: {
                Z7Logger.fine("SendLogs", "Unhandled dialog ID:" + id);
                break;
            }
        }
        // All four error ids share the title and an OK button wired to CancelDialogListener.
        if (errBuilder != null) {
                // we have an error to display
                errBuilder.setTitle(R.string.settings_send_logs)
                        .setNegativeButton(R.string.button_ok,
                                new CancelDialogListener(this));
                dialog = errBuilder.create();
        }
        // Only dialogs built here get this activity as cancel and dismiss listener; the superclass
        // result is returned as it is.
        if (dialog != null) {
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Cancelling any of these dialogs, the progress one included, ends the activity.
     */
    public void onCancel(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    protected void onPause() {
        super.onPause();
        // clean up from the onCreate
        if (timeoutRunnable != null) {
            // Removes the timeout posted in onCreate so SendLogsDismissTask does not run after the
            // activity has been paused.
            getDialogHelper().removeCallbacks(timeoutRunnable);
        }
    }
}
