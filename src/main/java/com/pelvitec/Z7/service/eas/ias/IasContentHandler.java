/*
 * Handles one transport service's traffic for EAS accounts. An incoming command 5 is acknowledged
 * to its sender and becomes an immediate ping on the matching EAS account's sync session.
 * startPolling and stopPolling send requests asynchronously with this object as listener. Their
 * replies, commands 2 and 4, arrive through processSignal, which stores the decoded entry on the
 * task named by the cookie and completes it. Output traffic and send-result callbacks are only
 * logged.
 */
package com.pelvitec.Z7.service.eas.ias;

import android.util.Log;

import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class IasContentHandler implements StreamHandler, ResponseListener {

    /**
     * Transport used for the notification acknowledgement and for both polling requests.
     */
    private final FilterTransport sender;

    /**
     * Turns the Integer cookie of an incoming signal back into the task waiting on it.
     */
    private TaskManager accountManager;

    /**
     * Looked up with the account byte taken from a notification's destination address.
     */
    private final AccountCache accountRegistry;

    public IasContentHandler(final ConnectionContext ctx, final AccountCache accountDb) {
        sender = ctx.getTransport();
        accountManager = ctx.getTaskManager();
        this.accountRegistry = accountDb;
    }

    @Override
    public Result processInput(final Object cookie, final PacketHeader hdr,
            final short serviceId, final short command, final InputStream data) {

        Z7Logger.fine("IASContentHandler", "data received "
                + FilterTransport.getContentName(serviceId) + ", commandId: "
                + command + " from " + hdr.getSourceAddress());

        // Only command 5 does any work; every other command is logged and answered with SUCCESS.
        switch (command) {
        case 5:
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger
                        .log(Level.INFO, "IASContentHandler",
                                "CMD_IAS_SYNC_NOTIFICATION received");
            }
            /* The notification contents are not used, only the account id from the header */
            FeedEntry syncNotification = null;
            try {
                syncNotification = (FeedEntry) Serializer.deserialize(data);
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "IASContentHandler",
                            "Decoding IAS sync notification failed. ", e);
                }
                // A notification that fails to decode gets neither an acknowledgement nor a ping.
                return Result.FAILURE;
            }
            // The destination address code serves both as the sending account in the
            // acknowledgement and as the lookup key.
            final byte accountId = hdr.getDestinationAddress().getCode();
            // The acknowledgement goes out before the account lookup, so the sender gets SUCCESS
            // even when the account is missing or not an EAS account.
            sender
                    .sendSimple(accountId, hdr.getSourceAddress(), cookie,
                            true, (byte) Result.SUCCESS.getCode());

            final Z7Account account = accountRegistry
                    .getItemById(accountId);

            if (account != null) {
                // Only an EasAccount has a sync session to ping; any other account type is logged
                // and skipped.
                if (account instanceof EasAccount) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "IASContentHandler",
                                "sending a single PING request to the account: "
                                        + account.accountId);
                    }
                    ((EasAccount) account).getSyncSession().getState().requestImmediatePing();
                } else {
                    Log.e("IASContentHandler", "Account: " + account.accountId
                            + " is not an instance of EASAccount. " +
                            "Ignoring the IAS_SYNC_NOTIFICATION!");
                }

            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "IASContentHandler",
                            "Account with ID=" + accountId + " not found. " +
                                    "Ignoring the IAS_SYNC_NOTIFICATION!");
                }
            }
            break;

        default:
            // do nothing
            break;
        }

        return Result.SUCCESS;
    }

    @Override
    public Result processOutput(Object cookie, PacketHeader hdr, short serviceId,
            short command, InputStream data) {

        Z7Logger.fine("IASContentHandler", "request received "
                + FilterTransport.getContentName(serviceId) + ", commandId: "
                + command);

        return Result.SUCCESS;
    }

    @Override
    public Result processSignal(Object cookie, PacketHeader hdr, short serviceId,
            short command, InputStream data) {

        Z7Logger.fine("IASContentHandler", "response received "
                + FilterTransport.getContentName(serviceId) + ", commandId: "
                + command);

        // The cookie must be the Integer task id passed to startPolling or stopPolling, because it
        // is cast here to find the task.
        SDTask task = accountManager.getTask((Integer) cookie);

        // A task that is no longer waiting is left as it is, and the signal is reported as
        // CANCELLED instead of being stored.
        if (task.isWaiting() == false) {
            Z7Logger.warning("IASContentHandler", "cancelled");

            return Result.CANCELLED;
        }

        FeedEntry response = null;
        Result outcome = Result.SUCCESS;

        // When decoding fails, the response stays null and the outcome becomes FAILURE, but a
        // polling reply still completes its task below, with a null value.
        try {
            response = (FeedEntry) Serializer.deserialize(data);
        } catch (IOException e) {
            Z7Logger.severe("IASContentHandler",
                    "FAILED to decode contact search response, ", e);
            outcome = Result.FAILURE;
        }

        // Commands 2 and 4, logged as start and stop polling responses, both store the entry under
        // key 10009 and complete the task; other commands leave the task waiting.
        switch (command) {
        default:
            break;
        case 2:
            Z7Logger.info("IASContentHandler",
                    "start polling response received");
            task.putValue(10009, response);
            accountManager.complete(task, outcome);
            break;

        case 4:
            Z7Logger.info("IASContentHandler",
                    "stop polling response received");
            task.putValue(10009, response);
            accountManager.complete(task, outcome);
            break;
        }
        // swallow all responses
        return Result.SUCCESS;
    }

    public Result startPolling(int accountId, TransportAddress dst,
            FeedEntry startPolling, Object cookie) {
        Z7Logger.fine("IASContentHandler", "startPolling");
        // Sent as command 1 of service 292 with this handler as listener, so delivery results come
        // back through onResponse, onResponseWithCode or onFailure with the same cookie.
        return sender.sendAsync((byte) accountId, dst, (short) 292,
                (short) 1, startPolling, this, cookie);
    }

    public Result stopPolling(int accountId, TransportAddress dst, Object cookie) {
        Z7Logger.fine("IASContentHandler", "stopPolling");
        // The stop request carries an empty entry; only command 3 sets it apart from a start
        // request.
        FeedEntry stopPolling = new FeedEntry();
        return sender.sendAsync((byte) accountId, dst, (short) 292,
                (short) 3, stopPolling, this, cookie);
    }

    @Override
    public void onResponseWithCode(TransportAddress dst, Object cookie, byte code) {
        // Delivery callbacks only log and complete no task, so a task is completed only by a reply
        // reaching processSignal.
        Z7Logger.severe("IASContentHandler", "sendFailed. reasonCode: " + code);
    }

    @Override
    public void onFailure(TransportAddress dst, Object cookie) {
        // nothing to do
        Z7Logger.severe("IASContentHandler", "sendTimedOut");
    }

    @Override
    public void onResponse(TransportAddress dst, Object cookie) {
        // nothing to do
        Z7Logger.info("IASContentHandler", "sendSucceeded");
    }
}
