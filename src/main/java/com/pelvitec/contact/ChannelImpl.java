package com.pelvitec.contact;

import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.transfer.TransferFactory;
import com.pelvitec.transfer.TransferService;

/**
 * Builds and caches one DataTransferResponseHandler per short id in the inherited handlers map,
 * giving each the TaskManager and the inherited sender. The one-argument getOrCreate fills brand
 * and origin from the inherited channel and sink fields.
 */
public class ChannelImpl extends TransferFactory {
    private final TaskManager transferService;

    public ChannelImpl(PacketSender sender, TaskManager transferService) {
        super(sender);
        this.transferService = transferService;
    }

    public ChannelImpl(PacketSender sender, byte brand, TransportAddress origin, TaskManager transferService) {
        super(sender, brand, origin);
        this.transferService = transferService;
    }

    @Override
    public TransferService getOrCreate(short id) {
        return getOrCreate(id, channel, sink);
    }

    @Override
    public TransferService getOrCreate(short id, byte brand, TransportAddress origin) {
        // A handler that already exists is returned as is, so the brand and origin given here only
        // matter on the first call for an id.
        TransferService handler = (TransferService) handlers.get(id);
        if (handler == null) {
            handler = new DataTransferResponseHandler(transferService, id, this.sender, brand, origin);
            handlers.put(id, handler);
        }
        return handler;
    }
}
