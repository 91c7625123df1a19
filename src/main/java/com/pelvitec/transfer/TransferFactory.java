/*
 * Creates and caches one BoundTransfer per short tag in the inherited handlers map and pushes new
 * addresses to them. getOrCreate returns the cached instance when there is one; the transport and
 * address are used only when creating. dispatch copies a new address into this factory's own sink
 * and into every cached BoundTransfer.
 */
package com.pelvitec.transfer;

import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Iterator;

/**
 * Factory for creating upload/download handlers bound to the same address.
 * 
 */
public class TransferFactory extends TransferDispatcher {

    protected TransportAddress sink = null;
    
    public TransferFactory(PacketSender sender) {

        // Uses transport 0 and no sink address.
        this(sender, (byte) 0);
    }

    public TransferFactory(PacketSender sender, byte transport) {

        super(sender, transport);
    }
    
    public TransferFactory(PacketSender sender, byte transport, TransportAddress sink) {

        super(sender, transport);
        
        // Sets the inherited channel field, which getOrCreate(short) passes to new transfers.
        this.channel = transport;
        this.sink = sink;
    }

    public TransferService getOrCreate(short tag) {

        // The key is a boxed Short that compares by value, so a fresh Short for the same tag finds
        // the cached entry.
        DownloadRequester dr = (DownloadRequester) handlers.get(new Short(tag));
        if (dr == null) {
            // Every transfer created here gets the same sink object, so they share one address
            // instance.
            dr = new BoundTransfer(tag, sender, channel, sink);
            handlers.put(new Short(tag), dr);
        }
        
        return (BoundTransfer) dr;
    }
    
    /**
     * Only the first call for a tag uses transport and sink. Later calls, such as those from each
     * AutoUploader of the same content type, return that first instance unchanged.
     */
    public TransferService getOrCreate(short tag, byte transport, TransportAddress sink) {

        DownloadRequester dr = (DownloadRequester) handlers.get(new Short(tag));
        if (dr == null) {
            dr = new BoundTransfer(tag, sender, transport, sink);
            handlers.put(new Short(tag), dr);
        }
        
        return (BoundTransfer) dr;
    }
    
    /**
    * Update bound transport for each service instances.
    */
    public void dispatch(TransportAddress from) {

        // The factory's own sink is updated only when one was given at construction.
        if (sink != null) {
            sink.copyFrom(from);
        }
        
        Iterator it = handlers.values().iterator();
        if (it == null) {
            return;
        }

        for (;it.hasNext();) {
            Object instance = it.next();
            // Only BoundTransfer entries receive the new address; other handlers are skipped.
            if (instance instanceof BoundTransfer) {
                ((BoundTransfer) instance).dispatch(from);
            }
        }
    }

}
