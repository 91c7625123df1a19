/*
 * Handles messages for the email viewer: body download progress for the current message, and a
 * request to mark that message read. Download events for any other message ID are ignored. An
 * error code cancels pending requests and may show an error dialog. A body size change requeries
 * the cursor and rebuilds the view. The downloading flag drives the busy indicator. Before any
 * message is examined, the handler re-registers itself for code 68 in the callback registry.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.shared.Z7Logger;

class DownloadMessageHandler extends Handler {

    final EmailViewerBase owner;

    DownloadMessageHandler(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // This runs first for every message, unknown ones included, so the registration for code
        // 68 is renewed on each delivery.
        owner.callbackRegistry.registerCallback(68, owner.handler);
        Bundle data = msg.getData();
        Z7Logger.finest("EmailViewerBase", "EmailViewer got a message " + msg + " with data " + data);
        switch (msg.what) {
            // body download progress
            case 68:
                long messageId = data.getLong("messageId");
                if (!(owner.messageController.getMessageId() == messageId)) {
                    Z7Logger.finest("EmailViewerBase", "Received a download notification for wrong message ID");
                    break;
                }
                String contentType = data.getString("contentType");
                // A missing errorCode falls back to resultCode, which then counts as success.
                int errorCode = data.getInt("errorCode", EmailViewerBase.resultCode);
                if (errorCode != EmailViewerBase.resultCode) {
                    // cancel original request
                    owner.messageController.cancelRequests();
                    owner.busyIndicator.setVisibility(View.GONE);
                    owner.updateBodyButtons();
                    // No error dialog is shown while the activity is finishing.
                    if (!owner.isFinishing()) {
                        owner.showErrorDialog(errorCode);
                    }
                    break;
                }
                boolean isDownloading = data.getBoolean("isDownloading");
                if (data.getBoolean("sizeChanged") && !isDownloading) {
                    Z7Logger.finest("EmailViewerBase", "Body size changed");
                    // The requery may shrink the list; if the old position is now out of range,
                    // for example position 5 with only 3 rows left, the cursor falls back to the
                    // first row.
                    int position = owner.cursor.getPosition();
                    owner.cursor.requery();
                    if (position < 0 || position >= owner.cursor.getCount()) {
                        owner.cursor.moveToFirst();
                    } else {
                        owner.cursor.moveToPosition(position);
                    }
                    // reload view
                    long messageid = EmailDataImpl.readId(owner.cursor);
                    // Order matters: the old view is disposed before the message is reselected and
                    // a fresh view is built. The cached plain text is cleared so no stale text
                    // survives the reload.
                    owner.disposeEmailView();
                    owner.selectMessage(messageid);
                    owner.initEmailView();
                    owner.cachedPlainText = null;
                    if ("text/html".equals(contentType)) {
                        owner.displayHtmlBody();
                    } else {
                        owner.displayPlainTextBody();
                    }
                }
                // The indicator is switched on only if it is not already shown; once downloading
                // stops, the controller's pending requests are cancelled.
                if (isDownloading && !owner.busyIndicator.isShown()) {
                    owner.busyIndicator.setVisibility(View.VISIBLE);
                    Z7Logger.finest("EmailViewerBase", "Body downloading in progress");
                } else if (!isDownloading) {
                    owner.busyIndicator.setVisibility(View.GONE);
                    Z7Logger.finest("EmailViewerBase", "Body downloading stopped");
                    owner.messageController.cancelRequests();
                }
                break;

            // mark the current message as read
            case 1001:
                if (!owner.isFinishing()) {
                    owner.markCurrentRead();
                }
                break;

            default:
                Z7Logger.fine("EmailViewerBase", "Received unknown message");
                break;
        }
    }
}
