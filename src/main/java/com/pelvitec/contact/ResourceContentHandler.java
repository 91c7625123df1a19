/*
 * Resolves resource ids into stored resource data through two rounds of requests, queued on the
 * task manager and sent over the transport. resolveResources checks the local ResourceStore, then
 * queues an info request task for every id; the task carries this handler and the id list as
 * parameters. processSignal reads each reply, acknowledges it, completes the matching task and
 * dispatches on opcode. Info replies either store inline bytes or trigger a second, data request
 * for the remaining ids. Each outcome reaches the ResourceObserver given to setCallback, as an
 * added or a removed resource.
 */
package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.resource.ResourceIdMapper;
import com.pelvitec.Z7.service.resource.ResourceNotFoundException;
import com.pelvitec.Z7.service.resource.ResourceStore;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourceContentHandler implements StreamHandler {
    /**
     * Address passed to every transport.send in this class; the processing methods take a
     * parameter of the same name, which hides this field inside them.
     */
    public static final TransportAddress requestHeader = new TransportAddress(
            ConnectionContext.maxRetries, 7, (byte) 0);

    private final FilterTransport transport;
    /**
     * Created per handler from the connection's context; both lookups and persisted data go
     * through it.
     */
    private final ResourceStore resourceCache;
    private TaskManager taskManager;
    /**
     * Stays null until setCallback is called, so notifications sent before then are dropped.
     */
    private ResourceObserver callback;

    public ResourceContentHandler(ConnectionContext connectionContext) {
        this.transport = connectionContext.getTransport();
        this.taskManager = connectionContext.getTaskManager();
        this.resourceCache = new ResourceStore(connectionContext.getContext());
    }

    /**
     * Every id is requested, whether or not it is cached. A hit only swaps in what find returns,
     * and a miss, signalled by ResourceNotFoundException, keeps the original id; the list must
     * hold ResourceId objects, as the cast shows.
     */
    public void resolveResources(List resourceIds) {
        List resToRequest = new ArrayList();
        Iterator it = resourceIds.iterator();
        while (it.hasNext()) {
            ResourceId resId = (ResourceId) it.next();
            try {
                resToRequest.add(resourceCache.find(resId));
            } catch (ResourceNotFoundException e) {
                resToRequest.add(resId);
            }
        }
        requestResourceInfo(resToRequest);
    }

    private void requestResourceInfo(List resources) {
        sendRequest(resources, SdTaskType.REQUEST_RESOURCE_INFO);
    }

    private void requestResourceData(List resources) {
        sendRequest(resources, SdTaskType.REQUEST_RESOURCE_DATA);
    }

    /**
     * Both request kinds share this task shape: parameter 1 is this handler, parameter 2 the id
     * list, and a ResourceRemovalHandler built from the same list is the callback. The task is
     * only queued here and is not sent by this method.
     */
    private void sendRequest(List resources, SdTaskType type) {
        SDTask reqTask = new SDTask(type, null);
        reqTask.setParam(1, this);
        reqTask.setParam(2, resources);
        reqTask.setCallback(new ResourceRemovalHandler(this, resources));
        reqTask.setFlags(1);
        taskManager.submit(reqTask);
    }

    /**
     * Sends opcode 1 under content type 6 with the ids at key 3; processSignal treats opcode 2 as
     * the info reply. The Result of transport.send is returned unchanged.
     */
    public Result buildResourceInfoRequest(
            Object appToken,
            List resources,
            ResponseListener listener) {
        FeedEntry request = new FeedEntry();
        request.put(1, 1);
        request.put(2, -1);
        request.put(3, toProtocolIds(resources));
        Z7Logger.fine("SDResourceContentHandler", "resource info request: "
                + request);

        return transport.send(
                (byte) 0,
                requestHeader,
                (short) 6,
                (short) 1,
                request,
                listener,
                appToken);
    }

    /**
     * Same message as the info request, but sent as opcode 3; processSignal handles opcode 4 as
     * the data reply.
     */
    public Result buildResourceDataRequest(
            Object appToken,
            List resources,
            ResponseListener listener) {
        FeedEntry request = new FeedEntry();
        request.put(1, 1);
        request.put(2, -1);
        request.put(3, toProtocolIds(resources));
        Z7Logger.fine("SDResourceContentHandler", "resource data request: "
                + request);

        return transport.send(
                (byte) 0,
                requestHeader,
                (short) 6,
                (short) 3,
                request,
                listener,
                appToken);
    }

    /**
     * Converts each ResourceId to its FeedEntry form in list order; an element that is not a
     * ResourceId fails the cast with ClassCastException.
     */
    private List toProtocolIds(List resources) {
        List res = new ArrayList();

        for (Iterator i = resources.iterator(); i.hasNext();) {
            ResourceId resourceId = (ResourceId) i.next();
            FeedEntry resId = ResourceIdMapper.toMessage(resourceId);
            res.add(resId);
        }

        return res;
    }

    @Override
    public Result processInput(
            Object appToken,
            PacketHeader requestHeader,
            short contentType,
            short opCode,
            InputStream inputStream) {
        Z7Logger.warning("SDResourceContentHandler", "Not handling dataReceived");
        return Result.NOT_HANDLED;
    }

    @Override
    public Result processOutput(
            Object appToken,
            PacketHeader requestHeader,
            short contentType,
            short opCode,
            InputStream inputStream) {
        Z7Logger.warning("SDResourceContentHandler", "Not handling requestReceived");
        return Result.NOT_HANDLED;
    }

    /**
     * appToken must be an Integer task id, as the cast shows. A read failure sends a negative
     * acknowledgement and completes the task with STREAM_ERROR; otherwise the reply is
     * acknowledged before it is dispatched.
     */
    @Override
    public Result processSignal(
            Object appToken,
            PacketHeader responseHeader,
            short contentType,
            short opCode,
            InputStream inputStream) {

        SDTask task = taskManager.getTask(((Integer)appToken).intValue());
        FeedEntry message;

        try {
            message = (FeedEntry) Serializer.read(inputStream);
        } catch (IOException e) {
            transport.acknowledgeWithResult(
                    responseHeader.getDestinationAddress().getCode(),
                    responseHeader.getSourceAddress(),
                    appToken,
                    false,
                    (byte) -1);
            taskManager.complete(task, Result.STREAM_ERROR);
            return Result.STREAM_ERROR;
        }

        transport.acknowledge(
                responseHeader.getDestinationAddress().getCode(),
                responseHeader.getSourceAddress(),
                appToken);
        // Only content type 6 with opcode 2 or 4 completes the task with OK; every other
        // combination returns NOT_HANDLED without calling complete.
        switch ((int) contentType) {
            case 6: // resource service responses
                // An error at key 0 is only logged; the reply is still passed on, and the handler
                // then checks each entry's own error.
                if (message.get(0) != null) {
                    Z7Logger.warning("SDResourceContentHandler", "ResourceService response error: " + message.get(0)
                            + " for cmd " + opCode);
                }
                switch (opCode) {
                    case 2:
                        handleResourceInfoResponse(appToken, message);
                        taskManager.complete(task, Result.OK);
                        return Result.OK;
                    case 4:
                        handleResourceDataResponse(appToken, message);
                        taskManager.complete(task, Result.OK);
                        return Result.OK;
                }
                return Result.NOT_HANDLED;
        }

        return Result.NOT_HANDLED;
    }

    /**
     * Sorts each returned entry three ways: an error at key 0 reports it removed, bytes at key 108
     * are stored at once, and anything else waits for data. For example, three entries holding an
     * error, inline bytes and neither give one failure, one store and a data request for one id.
     */
    private void handleResourceInfoResponse(Object appToken, FeedEntry message) {
        Iterator it = message.getList(3).iterator();
        List needData = new ArrayList();
        while (it.hasNext()) {
            FeedEntry resourceInfo = (FeedEntry) it.next();
            ResourceId resId = ResourceIdMapper.fromMessage(resourceInfo);
            Z7Logger.info("SDResourceContentHandler", "GetResourceInfo : " + resourceInfo
                    + " error:" + resourceInfo.get(0));
            if (resourceInfo.get(0) != null) {
                notifyFailed(resId);
            } else if (resourceInfo.contains(108)) {
                byte[] data = resourceInfo.getBytes(108);
                persistResource(resId, data);
            } else {
                needData.add(resId);
            }
        }

        // Ids still missing data are batched into one data request; when the batch is empty,
        // nothing is sent.
        if (!needData.isEmpty()) {
            requestResourceData(needData);
        }
    }

    /**
     * Unlike the info reply, an entry here with no error and no bytes gets no later round, so it
     * is reported failed.
     */
    private void handleResourceDataResponse(Object appToken, FeedEntry message) {
        Z7Logger.fine("SDResourceContentHandler", "Handling resource data response: " + message);
        Iterator it = message.getList(3).iterator();
        while (it.hasNext()) {
            FeedEntry resourceInfo = (FeedEntry) it.next();
            ResourceId resId = ResourceIdMapper.fromMessage(resourceInfo);
            Z7Logger.info("SDResourceContentHandler", "GetResourceData : " + resourceInfo
                    + " error:" + resourceInfo.get(0));
            if (resourceInfo.get(0) != null) {
                notifyFailed(resId);
            } else if (resourceInfo.contains(108)) {
                byte[] data = resourceInfo.getBytes(108);
                persistResource(resId, data);
            } else { // Error
                Z7Logger.warning("SDResourceContentHandler", "No data for " + resId);
                notifyFailed(resId);
            }
        }
    }

    /**
     * A successful store reports the resource loaded. A store failure is logged and reported failed.
     */
    private void persistResource(ResourceId id, byte[] data) {
        // The stream is closed in finally whether store succeeded or not; notifyLoaded runs only
        // when store returns without an IOException.
        InputStream dataStream = new ByteArrayInputStream(data);
        try {
            Z7Logger.fine("SDResourceContentHandler", "Persisting resource: " + id);
            resourceCache.store(id, dataStream);
            notifyLoaded(id);
        } catch (IOException e) {
            Z7Logger.warning("SDResourceContentHandler", "Failed to persist resource " + id, e);
            notifyFailed(id);
        } finally {
            try {
                dataStream.close();
            } catch (IOException e) {
                Z7Logger.warning("SDResourceContentHandler", "Failed to close resource data stream", e);
            }
        }
    }

    /**
     * Called for each stored resource; with a null callback it does nothing.
     */
    void notifyLoaded(ResourceId resource) {
        if (callback != null) {
            callback.onResourceAdded(resource);
        }
    }

    /**
     * Failures are reported through onResourceRemoved; with a null callback it does nothing.
     */
    void notifyFailed(ResourceId resource) {
        if (callback != null) {
            callback.onResourceRemoved(resource);
        }
    }

    public void setCallback(ResourceObserver resourceObserver) {
        callback = resourceObserver;
    }
}
