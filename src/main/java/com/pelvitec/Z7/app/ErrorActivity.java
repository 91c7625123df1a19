/*
 * Shows one error or information dialog, described by the launching intent's extras, and finishes
 * as soon as that dialog is dismissed. onCreate picks the dialog id, which is 1 unless
 * EXTRA_DIALOG_TYPE says otherwise. onCreateDialog then builds the dialog from the stored extras,
 * so extras and errorFormatter must be set before showDialog runs.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class ErrorActivity extends Z7AppBaseActivity implements
        DialogInterface.OnDismissListener {

    private static final String TAG = "ErrorActivity";

    private ResourceHelper errorFormatter;
    private int dialogId;
    private Bundle extras;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The lock flag comes from the intent and defaults to off.
        appLockEnabled = getIntent().getBooleanExtra("EXTRA_IS_APP_LOCKABLE",
                false);
        
        extras = getIntent().getExtras();

        // Without extras no dialog is shown, since both dialog types read their text from the
        // bundle.
        if (extras == null) {
            Z7Logger.severe(TAG, "Bundle contains no data.");
        }
        else 
        {
            for (String key : extras.keySet()) {
                Z7Logger.finest(TAG, "ErrorBundle: key=" + key + ", value=" + extras.get(key));
            }
    
            dialogId = 1;
            if(extras.containsKey("EXTRA_DIALOG_TYPE")){
                dialogId = extras.getInt("EXTRA_DIALOG_TYPE");
            }

            errorFormatter = new ResourceHelper(getResources());
            showDialog(dialogId);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids other than 36 and 1 return null.
        Dialog dialog = null;
        switch (id) {
            // Id 36 gives an information dialog, and a missing subject becomes a single space so
            // that a title is still set.
            case 36:
                String subject = extras.getString("subject");
                String message = extras.getString("message");
                dialog = createErrorDialog(
                        android.R.drawable.ic_dialog_info, 
                        subject == null ? " " : subject, 
                        message);
                break;
                
            case 1:
                String title;
                Object err_code = extras.get("err_code");

                // With an error code, the title and text come from ResourceHelper, and a non-empty
                // "isp" extra selects the formatted message that takes the remote domain. Without
                // a code, the plain "subject" and "message" extras are used.
                if(err_code != null){
                    int errCode = ((Integer) err_code).intValue();
                    String remoteDomain = extras.getString("isp");
    
                    title = errorFormatter.getErrorTitle(errCode);
                    if (remoteDomain != null && remoteDomain.length() > 0) {
                        message = errorFormatter.formatErrorMessage(errCode, null, remoteDomain);
                    } else {
                        message = errorFormatter.getErrorText(errCode);
                    }
                }
                else {
                    title = extras.getString("subject");
                    message = extras.getString("message");
                }
                
                // An empty or missing title or message falls back to the general error strings, so
                // the dialog never shows blank text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.general_error_text);                    
                }
                if (message == null || message.length() == 0) {
                    message = getString(R.string.general_unknown_error_msg_text);
                }
                
                dialog = createErrorDialog(android.R.drawable.ic_dialog_alert, title, message);
                break;
        }
        return dialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Removing the dialog drops its cached instance before the activity ends.
        removeDialog(dialogId);
        Z7Logger.info(TAG, "onDismiss: finishing error activity");
        finish();
    }

    /**
     * Inflates the prov_error layout to hold the message text. The activity is the dismiss
     * listener, and the dialog is cancelable, so the OK button, the back key or any other
     * dismissal ends the activity.
     */
    private Dialog createErrorDialog(int iconResId, String title, String message){
        View layout = LayoutInflater.from(this).inflate(R.layout.prov_error, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(iconResId)
            .setTitle(title)
            .setView(layout)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.button_ok), new ErrorDialogClickListener(this));

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(this);        
        return dialog;
    }
}
