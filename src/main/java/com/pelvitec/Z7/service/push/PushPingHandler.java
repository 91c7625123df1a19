/*
 * Handles incoming push-notification packets. Each packet is routed to the account whose id is the
 * low byte of the destination address. For message block 3, the stream is decoded into a list of
 * push messages. Messages whose service id and key are registered in PingTracker become intents
 * whose action is the service id; the rest are dropped with a warning. Once a push service is
 * found and decoding succeeds, a reply packet is sent back to the source over the relay channel.
 * Output and signal streams are accepted without any processing.
 */
package com.pelvitec.Z7.service.push;

import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.connection.TransportConnection;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;

public class PushPingHandler implements StreamHandler {
    
    private final ConnectionContext connection;
    private final AccountCache      accounts;
    private final Context           context;
    /**
     * The relay host connection, fetched once at construction and used to send the reply for each
     * handled packet.
     */
    private final TransportConnection pushChannel;
    
    public PushPingHandler(ConnectionContext connection, AccountCache accounts) {
        this.connection = connection;
        this.accounts   = accounts;
        this.context    = connection.getContext();
        this.pushChannel = connection.getConnectionManager().getRelayHost();
    }
    
    @Override
    public Result processInput(Object streamId, PacketHeader header, short service, 
                               short msgBlock, InputStream stream) {
        Result ret = Result.SUCCESS;
        
        // Only the low 8 bits of the destination code select the account; for example, a code of
        // 0x0105 maps to account 5.
        short target       = (short)
                             ((short)header.getDestinationAddress().getCode() & 0xFF);
        Z7Account account = accounts.getItemById(target);

        // A missing account, or one without services, fails the packet and sends no reply.
        if(account == null || account.getServices() == null) {
             if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger
                    .log(Level.SEVERE,
                            "Z7ClientPingHandler",
                            "Push Notification Account doesn't exist. AccountId - "
                                    + target + " - returning Z7_E_FAIL");
                }
                ret = Result.FAILURE;
        }
        else {
            // The service number from the header selects the sync store, which is cast to
            // PushPingService.
            PushPingService pingService = (PushPingService) account.getServices().getSyncStore(service);
            if (pingService == null) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger
                    .log(Level.SEVERE,
                            "Z7ClientPingHandler",
                            "Push Notification service not initialized. AccountId - "
                         + target + " - returning Z7_E_FAIL");
                }
                ret = Result.FAILURE;
            } else {
                ret = Result.SUCCESS;
                // Only message block 3 carries push messages; any other block still succeeds and
                // still gets the reply below.
                if (msgBlock == 3) {
                    
                    FeedEntry aggregateList;
                    try {
                          // Decode the Message-List
                          
                          aggregateList = (FeedEntry) 
                                                     Serializer.deserialize(stream);
                                        
                    } catch (IOException e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, "Z7ClientPingHandler", 
                                         "Decoding Push-Notif Message List Failed. ", e);
                        }    
                        // A decode failure returns at once, so unlike every other handled case it
                        // sends no reply packet.
                        return Result.DECODE_FAILURE;
                    }
                    if (aggregateList != null) {
                        // Extract List of all the Push-Messages.
                    
                        List<FeedEntry> messageList = aggregateList
                        .getList(ContactFields.PUSH_MESSAGE_LIST);
                        
                        // Loop to handle each individual Push-Msg
                        
                        for (int i = 0; i < messageList.size(); i++) {
                            // isRegistered is synchronized and loads the persisted list on first
                            // use, so this filter sees registrations that PingRegistrationListener
                            // added on other threads.
                            FeedEntry entry   = messageList.get(i);
                            String serviceId  = entry.getString  (ContactFields.SERVICE_DESCRIPTOR);
                            String serviceKey = entry.getString  (ContactFields.SERVICE_KEY);

                            // Dispatch this Message only if we have an
                            // "active registration", on that Service-Key 
                            
                            if (!PingTracker.isRegistered(context, serviceId, serviceKey)) {
                                
                                if (Z7Logger.isLoggable(Level.WARNING)) {
                                    Z7Logger.log(Level.WARNING, "Z7ClientPingHandler", 
                                                 "[PushNotify]  Filtered-Out Msg for Non-Registered Entity.");
                                }
                               
                                // An unregistered message is skipped, but the rest of the list is
                                // still processed.
                                continue;
                            }
                            
                            // Extract the actual data-payload that has
                            // been pushed.
                            
                            byte[] pushContentBinary  = entry.getBytes (ContactFields.BINARY_PAYLOAD); 
                            String pushContentTxt     = entry.getString(ContactFields.TEXT_PAYLOAD);
                            
                            // The service descriptor is used as the
                            // action of the dispatched intent.
                                                                
                            String bbAppName = serviceId;
                            
                            if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "Z7ClientPingHandler", 
                                             "[PushNotify]  Push Notification Message for [ " + 
                                             bbAppName + " ]");
                            }
          
                            // The intent action is the service id itself. Both payloads are added
                            // only when present, while the service id and key extras are always
                            // attached.
                            Intent intent = new Intent(bbAppName);
          
                            if( pushContentBinary != null ) {
                                intent.putExtra("binary_payload", pushContentBinary);
                            }
                            
                            if( pushContentTxt != null ) {
                                intent.putExtra("text_payload", pushContentTxt);
                            }
          
                            intent.putExtra("service_descriptor", serviceId);
                            intent.putExtra("service_key", serviceKey);

                            // One intent is sent for each registered message, in list order.
                            connection.getIntentSender().send(intent,0);
                       }
                      
                    }
                }    

                // The reply goes to the packet's source address with the account byte as sender,
                // after all messages are dispatched. It is sent whenever a push service was found
                // and decoding did not fail.
                pushChannel.sendPacket((byte) target, 
                        header.getSourceAddress(), streamId);                
            }
        }
        
        return ret;
    }

    
    @Override
    public Result processOutput(Object streamId, PacketHeader header, 
                                short service, short msgBlock, InputStream stream) {
        // Outgoing streams, like signals below, need no handling here and always report success.
        return Result.SUCCESS;
    }

    
    @Override
    public Result processSignal(Object streamId, PacketHeader header, 
                                short service, short signal, InputStream stream) {
        return Result.SUCCESS;
    }

}
