/*
 * Listens for attachment download callbacks from the service while the viewer shows a message. It
 * acts only on callbacks whose messageId matches the current message and whose code maps to a
 * known type. A finished download gives the attachment at that position status 5 and rebuilds the
 * attachment list; an inline attachment with a content ID also has the HTML body redisplayed.
 * Cancellation sets status 6, progress shows the busy indicator and failure hides it. register and
 * unregister add and remove this listener on the client app.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.pim.Attachment;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

class EmbeddedAttachmentListener extends ConnectionListener {

    final EmailViewerBase owner;

    public EmbeddedAttachmentListener(EmailViewerBase activity, Handler handler) {
        super(handler);
        owner = activity;
    }

    public void register() {
        owner.clientApp.registerListener(this);
    }

    public void unregister() {
        owner.clientApp.unregisterListener(this);
    }

    /**
     * Searches by the attachment's position value, not by list index; returns null when no
     * attachment has that position, and the callers check for that.
     */
    public Attachment findAttachment(int position) {
        List<Attachment> attachments = owner.message.getAttachments();
        for (Attachment attachment : attachments) {
            if (attachment.getPosition() == position) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public void onServiceCallback(Z7ServiceCallback callback) {
        Z7Logger.finest("EmailViewerBase", "Embedded attachment download listener. " + callback);
        CallbackType callbackType = CallbackType.fromCode(callback.getWhat());
        int messageId = callback.getInt("messageId");
        int position = callback.getInt("position");

        // A null type means the code is not a known callback type; such callbacks, and those for
        // other messages, are ignored.
        if (messageId == owner.messageController.getMessageId() && callbackType != null) {
            Z7Logger.finest("EmailViewerBase", "handling " + callbackType);

            switch (callbackType) {

                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED: {
                    Attachment attachment = findAttachment(position);
                    if (attachment != null) {
                        // The status is set before populateAttachments runs, so the list is
                        // rebuilt after the attachment has changed.
                        attachment.setStatus(5);
                        LinearLayout attachmentList = (LinearLayout)owner.findViewById(R.id.attachment_list);
                        owner.populateAttachments(attachmentList);
                        // inline attachments are shown in the HTML body
                        if (!TextUtils.isEmpty(attachment.getContentId())) {
                            owner.displayHtmlBody();
                            AttachmentUtil.markDownloading((Context) owner, owner.message, attachment);
                        }
                        // The indicator is hidden only when the attachment was found; otherwise it
                        // stays as it was.
                        owner.busyIndicator.setVisibility(View.GONE);
                    }
                }
                    break;

                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED: {
                    owner.busyIndicator.setVisibility(View.GONE);
                    Attachment attachment = findAttachment(position);
                    if (attachment != null) {
                        attachment.setStatus(6);
                    }
                }
                    break;

                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS:
                    owner.busyIndicator.setVisibility(View.VISIBLE);
                    break;

                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED:
                    owner.busyIndicator.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }
}
