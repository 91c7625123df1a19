/*
 * Decides what follows each PingTask: another ping now or after a delay, a heartbeat change, or a
 * stop reported to the PingListener. It reads and writes the controller's package-visible fields
 * directly. It chains the next ping through pingNow or pingAfter, which do nothing once the
 * controller is stopped.
 */
package com.pelvitec.net.ping;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.g.task.TaskListener;

import java.net.SocketTimeoutException;

class PingTaskCallback implements TaskListener {

    final PingController controller;

    PingTaskCallback(PingController controller) {
        this.controller = controller;
    }
    
    public void onFinish() {
        controller.log.verbose("PingController", "taskCanceled");
        controller.listener.onPingFinished();
    }

    public void onError(ActiveSyncException e) {
        controller.pushHandler.beforeRequest();
        
        controller.log.warn("PingController", "task failed with exception: " + e);
        controller.listener.onPingFinished();

        // Up to three HTTP 400 errors in a row are retried at once as full pings; the fourth
        // resets the count and falls through to the cause checks below. A non-400 error also
        // resets the count.
        if (e.getCode() == 400 && ++controller.consecutiveBadRequests <= 3) {
            controller.sentHeartbeat = -1;
            controller.sendFolders = true;
            controller.pingNow();
        } else {
            controller.consecutiveBadRequests = 0;
            // A timeout counts as a dropped connection and feeds the drop history, unless this was
            // a one-off ping; it then pings again at once.
            if (e.getCause() instanceof SocketTimeoutException) {
                if (!controller.scheduledOnce) {
                    controller.onConnectionError();
                }
                controller.pingNow();
            } else if (e.getCause() != null && e.getCause().getMessage() != null && (e.getCause().getMessage().contains("reset by peer") || e.getCause().getMessage().contains("roken pipe"))) {
                // On a reset or broken connection the drop is recorded the same way, but the next
                // ping waits 10 seconds.
                if (!controller.scheduledOnce) {
                    controller.onConnectionError();
                }
                controller.pingAfter(10 * PingController.ONE_SECOND_MILLIS);
            } else {
                // Any other error ends the loop until something restarts it.
                controller.stop();
                if (controller.listener != null) {
                    controller.listener.onPingError(e);
                }
            }
        }
    }

    public void onSuccess(Object result) {

        controller.pushHandler.beforeRequest();
        controller.log.debug("PingController", "PING RESPONSE RECEIVED");
        controller.listener.onPingFinished();
        // A success clears the drop history, so shrinking needs consecutive drops.
        controller.waterMarks.reset();

        // process push results...
        PingResult pingResult = (PingResult)result;
        controller.log.debug("PingController", "PING RESULT STATUS: " + (result == null ? "NULL" : result.toString()));
        switch (pingResult.getStatus()) {

        case 1:
            if (!controller.scheduledOnce) {
                controller.growHeartbeat();
            }
            controller.pingNow();
            break;

        case 2:
            // Changed folders stop the loop and are reported; an empty list just pings again.
            if (pingResult.getFolders().size() > 0) {
                controller.stop();

                if (controller.listener != null) {
                    // convert the ids of changed folders to folders
                    Folder[] affectedFolders = controller.toFolderArray(pingResult.getFolders());
                    controller.listener.onFoldersUpdated(affectedFolders);
                }
            } else {
                controller.pingNow();
            }
            break;

        case 3:
            // Forces a full ping, with heartbeat and folders, after one minute.
            controller.sentHeartbeat = -1;
            controller.sendFolders = true;
            controller.pingAfter(PingController.ONE_MINUTE_MILLIS);
            break;

        case 4:
        case 7:
            controller.stop();
            if (controller.listener != null) {
                controller.listener.onFoldersRemoved(controller.toFolderArray(pingResult.getFolders()));
            }
            break;

        case 5:
            // The server's heartbeat becomes the new lower bound if it is above the current one,
            // and the upper bound otherwise. For example, a current heartbeat of 900 and a server
            // value of 480 give a max of 480 and a heartbeat of 480.
            int newHeartbeat = pingResult.getHeartbeat();
            if (newHeartbeat > 0) {
                if (controller.heartbeat < newHeartbeat) {
                    controller.minHeartbeat = newHeartbeat;
                } else {
                    controller.maxHeartbeat = newHeartbeat;
                }
                controller.heartbeat = newHeartbeat;
            }
            controller.pingNow();
            break;

        case 6:
            int folderLimit = pingResult.getFolderLimit();
            // A negative limit keeps the current cap.
            if (folderLimit >= 0) {
                controller.maxFolders = folderLimit;
            }
            // push again with number of folders limited
            controller.sendFolders = true;
            controller.pingNow();
            break;

        // Also taken for status 0, which the result has when the response carries no status.
        default:
            // retry push request
            controller.pingNow();
        }

    }

    public void onStart() {
        // timeout is the heartbeat plus one minute
        long timeout = controller.heartbeat * PingController.ONE_SECOND_MILLIS + PingController.ONE_MINUTE_MILLIS;

        controller.listener.onNextPing(timeout);

        // Start time that shrinkHeartbeat measures drop durations from.
        controller.lastPingTime = controller.client.getTimestamp();
    }
    
}
