/*
 * Keeps locally stored contact avatars in step with the avatar hashes the IM service reports for
 * each contact. The three on... callbacks turn incoming events (hash received, avatar received,
 * contact deleted) into messages or tasks on one Handler, so the shown code touches the pending
 * and active maps only from work run on that Handler. A changed hash queues the user in
 * pendingRequests. processPending starts at most one fetch per pass, and only while fewer than
 * MAX_ACTIVE_REQUESTS are in flight. Each fetch carries a delayed timeout message, and a reply or
 * timeout frees its slot and schedules another pass.
 */
package com.pelvitec.Z7.service.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.im.ImRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvatarManager implements Handler.Callback {
    /**
     * Users waiting for a fetch, mapped to the latest reported hash, where null means the avatar
     * was removed. Insertion order decides who is served first; updateHash removes before putting,
     * so a re-reported user moves to the end.
     */
    private LinkedHashMap pendingRequests = new LinkedHashMap();
    /**
     * Users with a fetch in flight, mapped to their AvatarRequest. Entries are removed by a reply
     * (AvatarReceiveTask), a timeout or a contact deletion.
     */
    HashMap activeRequests = new HashMap();

    Handler handler;
    AvatarStore store;
    private InstantMessagingService imService;

    private Z7Account accountConfig;
    private Context context;
    /**
     * When false, the on... callbacks drop their input, so nothing reaches the handler from them.
     */
    private boolean avatarsEnabled;

    /**
     * Values of Message.what handled by handleMessage.
     */
    static final int ACTION_HASH_CHANGED = 1;
    static final int ACTION_PROCESS_PENDING = 2;
    static final int ACTION_AVATAR_TIMEOUT = 3;
    static final int ACTION_AVATAR_DELETE = 4;

    private static final int MAX_ACTIVE_REQUESTS = 3;
    /**
     * Milliseconds (60 seconds) before an unanswered fetch is dropped from activeRequests and its
     * slot is reused.
     */
    private static final int REQUEST_TIMEOUT = 60000;

    public AvatarManager(Context context, Looper looper, boolean avatarsEnabled,
            Z7Account accountConfig, InstantMessagingService imService) {
        this.context = context;
        this.imService = imService;
        this.accountConfig = accountConfig;
        this.handler = new Handler(looper, this);
        this.store = new AvatarStore(context, accountConfig.accountId);
        this.avatarsEnabled = avatarsEnabled;

        Z7Logger.info("AvatarManager", "Avatar loading enabled: " + this.avatarsEnabled);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Z7Logger.finest("AvatarManager", "handling message, what=" + msg.what);

        switch (msg.what) {

            case ACTION_HASH_CHANGED:
                String username = msg.getData().getString("username");
                String hash = msg.getData().getString("hash");
                updateHash(username, hash);
                break;

            case ACTION_PROCESS_PENDING:
                processPending();
                break;

            case ACTION_AVATAR_TIMEOUT:
                // The timeout message carries the request object itself, which is why the reply
                // and delete paths cancel it with removeMessages using that same instance.
                AvatarRequest currentRequest = (AvatarRequest) msg.obj;
                Z7Logger.warning("AvatarManager", "Avatar request timed out for "
                        + currentRequest.username);
                activeRequests.remove(currentRequest.username);
                // Frees the slot, then schedules a pass so a waiting user can take it.
                handler.sendEmptyMessage(ACTION_PROCESS_PENDING);
                break;
            case ACTION_AVATAR_DELETE:
                String deleted = (String) msg.obj;
                // Clears the user from both maps and cancels the pending timeout before deleting
                // the stored row. A reply arriving afterwards then finds no active request and is
                // not saved.
                pendingRequests.remove(deleted);
                AvatarRequest deletedRequest = (AvatarRequest) activeRequests.remove(deleted);
                if (deletedRequest != null) {
                    handler.removeMessages(ACTION_AVATAR_TIMEOUT, deletedRequest);
                }
                store.deleteAvatar(deleted);
                break;

            default:
                Z7Logger.warning("AvatarManager", "Unknown message type: " + msg.what);
                // Returning false lets Handler fall back to its own handleMessage.
                return false;
        }

        return true;
    }

    /**
     * Compares the reported hash with the one an active fetch is getting, or else with the stored
     * hash, and queues the user only when they differ. For example, a stored null with a reported
     * null leaves nothing queued, while a stored null with a reported non-null hash queues the
     * user.
     */
    private void updateHash(String username, String hash) {
        // Any older pending hash is discarded even when the new one turns out to be unchanged.
        pendingRequests.remove(username);
        boolean changed = false;
        String currentHash = null;

        if (activeRequests.containsKey(username)) {
            currentHash = ((AvatarRequest) activeRequests.get(username)).hash;
            // startRequest creates requests only for non-null hashes, so currentHash is non-null
            // here. A reported null therefore counts as changed.
            changed = !currentHash.equals(hash);
        } else {
            currentHash = store.getAvatarHash(username);
            changed = currentHash == null ? hash != null : !currentHash.equals(hash);
        }

        if (changed) {
            pendingRequests.put(username, hash);
            handler.sendEmptyMessage(ACTION_PROCESS_PENDING);
        }
    }

    /**
     * Starts at most one fetch per pass. Further passes come from hash changes, replies, timeouts
     * and null-hash deletions.
     */
    private void processPending() {
        Z7Logger.fine("AvatarManager", "processPending, pending=" + pendingRequests.size()
                + ", active=" + activeRequests.size());
        // With three fetches in flight, pending users wait until a reply or timeout frees a slot.
        if (activeRequests.size() >= MAX_ACTIVE_REQUESTS) {
            return;
        }

        Iterator iterator = pendingRequests.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String username = (String) entry.getKey();
            String hash = (String) entry.getValue();

            // A user already being fetched stays queued, and is compared with the store again on a
            // later pass once the fetch ends.
            if (activeRequests.containsKey(username)) {
                continue;
            }

            // The entry is removed before the comparison, so a hash that already matches the store
            // is discarded rather than revisited.
            iterator.remove();
            String currentHash = store.getAvatarHash(username);
            // Skips when both hashes are null or when they are equal. For example, a pending null
            // with a stored hash h continues to startRequest, which deletes the stored avatar.
            if (hash == null && currentHash == null || hash != null && hash.equals(currentHash)) {
                continue;
            }

            Z7Logger.fine("AvatarManager", "doProcessPending, username=" + username + ", hash="
                    + hash + ", storedHash=" + currentHash);

            startRequest(username, hash);
            break;
        }
    }

    private void startRequest(String username, String hash) {
        // A null hash means no avatar. The stored one is deleted without a server request, and
        // another pass handles the next user.
        if (hash == null) {
            store.deleteAvatar(username);
            handler.sendEmptyMessage(ACTION_PROCESS_PENDING);
        } else {
            AvatarRequest request = new AvatarRequest(username, hash);

            // Scheduled before the request is sent, so every active entry has a timeout.
            handler.sendMessageDelayed(
                    handler.obtainMessage(ACTION_AVATAR_TIMEOUT, request), REQUEST_TIMEOUT);
            activeRequests.put(username, request);
            sendAvatarRequest(username);
        }
    }

    protected void onHashReceived(String username, String hash) {
        if (avatarsEnabled) {
            Z7Logger.fine("AvatarManager", "Received hash for user " + username + ", hash=" + hash);
            Message msg = handler.obtainMessage(ACTION_HASH_CHANGED);
            Bundle data = new Bundle();
            data.putString("username", username);
            // An empty hash becomes null so it matches a missing stored hash.
            data.putString("hash", hash == null || hash.length() == 0 ? null : hash);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    protected void onAvatarReceived(String username, byte[] data, String hash) {
        if (avatarsEnabled) {
            Z7Logger.info("AvatarManager", "Avatar received for user " + username);
            // Posting the task keeps reply handling in order with the other handler messages.
            handler.post(new AvatarReceiveTask(this, username, data, hash));
        }
    }

    protected void onContactDeleted(String deletedUser) {
        if (avatarsEnabled && deletedUser != null) {
            Z7Logger.info("AvatarManager", "Contact deleted, removing avatar of user=" + deletedUser);
            handler.obtainMessage(ACTION_AVATAR_DELETE, deletedUser).sendToTarget();
        }
    }

    private void sendAvatarRequest(String username) {
        Z7Logger.fine("AvatarManager", "Sending avatar request for user " + username);

        ImRequest request = new ImRequest();
        request.setUsername(username);
        // Sends request type 17 with no callback; nothing waits for the reply here.
        imService.sendRequest((short) 17, request, null);
    }
}
