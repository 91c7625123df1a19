package com.pelvitec.Z7.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.valrevio.Z7.R;

/**
 * Message 1 requests the logs, 2 shows the dialog whose id is in arg1, and 3 emails the archive
 * named in obj, then finishes.
 */
class SendLogsHandler extends Handler {
    final SendLogs sendLogs;

    SendLogsHandler(SendLogs sendLogs) {
        this.sendLogs = sendLogs;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after a cancel, or while the activity is finishing, are dropped, so
        // no dialog or email starts late.
        if (!sendLogs.cancelled && !sendLogs.isFinishing()) {
            switch (msg.what) {
            case 1: // prepare the logs
                requestLogs();
                break;

            case 2: // show the error dialog given in arg1
                // Dialog 23 is closed before the next dialog is shown.
                sendLogs.dismissDialog(23);
                sendLogs.showDialog(msg.arg1);
                break;

            case 3: // logs are ready, send them
                sendLogs.dismissDialog(23);
                sendLogsByEmail((String)msg.obj);
                sendLogs.finish();
                break;
            }
        }
    }

    /**
     * Creates a new email intent to email the logs that are attached to it.
     * 
     * @param attachment the path of the logs attachment to email
     */
    private void sendLogsByEmail(String attachment) {
        String deviceInfo = getDeviceInfoText();

        // Content URI of the prepared logs archive
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("com.valrevio.Z7.provider.file");
        // attachment must already be URI-encoded; it is appended without further escaping.
        uriBuilder.appendEncodedPath(attachment);
        Uri uri = uriBuilder.build();

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { sendLogs.getString(R.string.general_sendlogs_email) });

        StringBuilder message = new StringBuilder("");

        // 1. Append device information to the message
        message.append(deviceInfo);

        // 2. Add the text to the intent, set the subject and attach the logs
        // file (as a zip file)
        email.putExtra(Intent.EXTRA_TEXT, message.toString());
        email.putExtra(Intent.EXTRA_SUBJECT, "System Logs");
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the content URI.
        email.setFlags(email.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 3. Set the attachment type
        email.setType("application/zip");
        // Throws ActivityNotFoundException if no app handles ACTION_SEND.
        sendLogs.startActivity(email);
    }

    private String getDeviceInfoText() {
        StringBuffer text = new StringBuffer();

        // Add the current version
        text.append("\n\n Client Version: ").append(
                sendLogs.getResources().getString(R.string.general_binary_version));
        text.append("\n Model: ").append(Build.MODEL);
        text.append("\n OS Version: ").append(Build.VERSION.RELEASE);
        text.append("\n SDK Version: ").append(Build.VERSION.SDK_INT + " (" + Build.VERSION.CODENAME + ")");
        text.append("\n");

        return text.toString();
    }

    private void requestLogs() {
        // The result comes back through SendLogsCallback, which posts message 3 or 2 to
        // sendLogs.handler.
        sendLogs.clientApp.getConnection().queryString(null, new SendLogsCallback(this));
    }
}
