/*
 * A transfer controller bound to one TransportAddress. Each request method forwards to the
 * matching send method of the superclass with that address as the target, and dispatch overwrites
 * the address in place so later requests use the new one.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Upload/download messages sent using a specified address.
 */
public class BoundTransfer extends TransferController implements DownloadRequester, TransferService {

    /**
     * Kept as the object passed in, so the caller and dispatch share the same address instance.
     */
    private TransportAddress    target  = null;

    public BoundTransfer(short tag, PacketSender sender, byte transport, TransportAddress target) {

        super(tag, sender, transport);

        this.target = target;
    }

    @Override
    public Result requestDownloadInfo(Object callback) {

        return super.sendDownloadInfo(callback, target);
    }

    @Override
    public Result requestDownloadChunk(Object callback, int offset, int size) {

        return super.sendDownloadChunk(callback, target, offset, size);
    }

    @Override
    public Result requestDownloadCancel(Object callback) {

        return super.sendDownloadCancel(callback, target);
    }

    @Override
    public Result requestUploadInfo(Object callback, int size, Object token) {

        return super.sendUploadInfo(callback, target, size, token);
    }

    @Override
    public Result requestUploadChunk(Object callback, int offset, byte[] payload, int transport, boolean more) {

        return super.sendUploadChunk(callback, target, offset, payload, transport, more);
    }

    @Override
    public Result requestUploadCancel(Object callback) {

        return super.sendUploadCancel(callback, target);
    }
    
    public void dispatch(TransportAddress addr) {
    
        // Copies the fields into the existing target rather than replacing it, so the target must
        // be non-null.
        target.copyFrom(addr);
    }
}
