/*
 * Processes responses to data-transfer requests. It matches each response to its request by
 * looking up the FeedEntry tag in the inherited pendingRequests map. Download and upload chunk
 * responses become notification tasks submitted to the TaskManager, and any other command goes
 * back to BoundTransfer with the pending entry restored.
 */
package com.pelvitec.contact;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;
import com.pelvitec.transfer.BoundTransfer;

public class DataTransferResponseHandler extends BoundTransfer {
    private final TaskManager taskManager;

    public DataTransferResponseHandler(TaskManager taskManager, short id, PacketSender sender, byte brand, TransportAddress origin) {
        super(id, sender, brand, origin);
        this.taskManager = taskManager;
    }

    @Override
    public Result requestTask(Object tag, short command, FeedEntry response) {
        Result result;
        // Tags that are not FeedEntry requests cannot be matched and are answered with TAG_1_2.
        if (!(tag instanceof FeedEntry)) {
            result = Result.TAG_1_2;
        } else {
            FeedEntry entry = (FeedEntry) tag;
            // The pending entry is removed before the command is checked, so each request accepts
            // one response unless the default branch puts it back.
            Short requestId = (Short) pendingRequests.remove(entry);
            int currentIndex;
            int totalSize;
            byte[] content;
            boolean isLast;
            Object transferToken;
            SDTask task;
            if (requestId == null) {
                Z7Logger.warning("Z7ClientDataTransferServiceImpl", "Corresponding request not found for a received response");
                result = Result.TAG_1_2;
            } else {
                switch (command) {
                    case (short) 5:
                        Z7Logger.finest("Z7ClientDataTransferServiceImpl", "processing CMD_DATA_TRANSFER_DOWNLOAD_CHUNK_RESPONSE");
                        // Index, data bytes and last flag come from response fields 5, 9 and 8;
                        // the transfer token and total size come from the original request's
                        // fields 2 and 6, and missing integers default to -1.
                        currentIndex = response.getInt(5, -1);
                        content = response.getBytes(9);
                        isLast = response.getBoolean(8, false);
                        transferToken = entry.getValue(2);
                        totalSize = entry.getInt(6, -1);
                        task = new SDTask(SdTaskType.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED, null);
                        task.setValue(1, transferToken);
                        task.setIntValue(2, totalSize);
                        task.setIntValue(3, currentIndex);
                        task.setValue(4, Boolean.valueOf(isLast));
                        // The download listener collection is placed on the task, and the task
                        // carries the chunk bytes under 6.
                        task.setValue(5, downloadListeners);
                        task.setValue(6, content);
                        this.taskManager.submit(task);
                        result = Result.NONE;
                        break;
                    case (short) 14:
                        Z7Logger.finest("Z7ClientDataTransferServiceImpl", "processing CMD_DATA_TRANSFER_UPLOAD_CHUNK_RESPONSE");
                        transferToken = entry.getValue(2);
                        totalSize = entry.getInt(6, -1);
                        // For uploads the chunk index comes from the request entry's field 7, not
                        // from the response; only the last flag, field 10, is read from the
                        // response.
                        currentIndex = entry.getInt(7, -1);
                        isLast = response.getBoolean(10, false);
                        task = new SDTask(SdTaskType.NOTIFY_UPLOAD_OBSERVERS_UPLOADED, null);
                        task.setValue(1, transferToken);
                        task.setIntValue(2, totalSize);
                        task.setIntValue(3, currentIndex);
                        task.setValue(4, Boolean.valueOf(isLast));
                        task.setValue(5, uploadListeners);
                        // Upload notifications carry no data bytes, only the position, the last
                        // flag and the upload listeners.
                        this.taskManager.submit(task);
                        result = Result.NONE;
                        break;
                    default:
                        // The request is put back before delegating, so the base class can still
                        // find it under the same tag.
                        pendingRequests.put(tag, requestId);
                        result = super.requestTask(tag, command, response);
                        break;
                }
            }
        }
        return result;
    }
}
