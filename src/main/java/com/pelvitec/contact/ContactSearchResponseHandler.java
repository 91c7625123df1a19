/*
 * Receives remote contact-search replies for the task manager and hands them to the waiting task.
 * Data and request packets are only logged and return IGNORED. A signal carries the task id as its
 * token; for content type 261 and a waiting task, the stream is deserialized into a FeedEntry,
 * stored as task param 10009 (read by ContactSearchManager.onSearchResult) and the task is
 * completed with SUCCESS.
 */
package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;

import java.io.IOException;
import java.io.InputStream;

public class ContactSearchResponseHandler  implements StreamHandler {
    private TaskManager manager;
    
    public ContactSearchResponseHandler(TaskManager tm) {
        this.manager = tm;
    }

    @Override
    public Result processInput(Object token, PacketHeader header, short contentType,
            short contentSubtype, InputStream stream) {
        Z7Logger.warning("ContactSearchContentHandler", "Contact MGR received data");
        return Result.IGNORED;
    }

    @Override
    public Result processOutput(Object token, PacketHeader header, short contentType,
            short contentSubtype, InputStream stream) {
        Z7Logger.warning("ContactSearchContentHandler", "Contact MGR received request");
        return Result.IGNORED;
    }

    @Override
    public Result processSignal(Object token, PacketHeader header, short contentType,
            short contentSubtype, InputStream stream) {
        // The token is cast to Integer as a task id; any other type throws ClassCastException.
        int taskId = ((Integer) token).intValue();
        SDTask task = manager.getTask(taskId);
        Z7Logger.fine("ContactSearchContentHandler", "Contact MGR Core received response " + task + " token:" + token);

        Result result = null;
        Z7Logger.fine("ContactSearchContentHandler", "result ==" + result);
        if (task != null && contentType == 261) {
            FeedEntry reply = null;
            // A task that is no longer waiting gets no reply, and CANCELLED is returned.
            if (task.isWaiting()) {
                try {
                    reply = (FeedEntry) Serializer.deserialize (stream);
                } catch (IOException e) {
                    Z7Logger.severe("ContactSearchContentHandler", "FAILED to decode contact search response, ", e);
                }
                // If decoding failed, null is stored and the task still completes with SUCCESS;
                // onSearchResult then logs a null response and finishes the task.
                task.setParam(10009, reply);
                manager.complete(task, Result.SUCCESS);
                result = Result.SUCCESS;
            }
            else {
                Z7Logger.warning("ContactSearchContentHandler", "cancelled");
                result = Result.CANCELLED;
            }
        } else {
            Z7Logger.severe("ContactSearchContentHandler","Wrong or no content " + contentType);
            result = Result.INVALID_CONTENT;
        }
        return result; 
    }
}
