/*
 * Spinner dialog shown while logs are prepared. It is indeterminate and takes its title and
 * message from SendLogs strings in onCreate, after the base class has run its own onCreate.
 */
package com.pelvitec.Z7.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.valrevio.Z7.R;

class SendLogsProgressDialog extends ProgressDialog {
    final SendLogs logs;

    SendLogsProgressDialog(SendLogs logs, Context ctx) {
        super(ctx);
        this.logs = logs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIndeterminate(true);

        setMessage(logs.getString(R.string.prov_one_moment));
        setTitle(logs.getString(R.string.settings_send_logs));
    }
}
