/*
 * Handles transport frames for client accounts: nacks, acks, status messages and keepalive
 * timeouts. Each callback reaches the current client connection manager through the connection
 * context, and that manager may be null. The nack and status callbacks also look up the account by
 * the destination address code. A nack first resets connection state. Its opcode then chooses
 * between re-login by dispatching a copy of an address with the code cleared, handing off to the
 * task executor or content handler, disabling or enabling the endpoint, or only logging.
 */
package com.pelvitec.provisioning;

import com.pelvitec.contact.ProvisioningContentHandler;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.connection.ConnectionContext;

public class TransportNackHandler implements FrameHandler
{
    private final ConnectionContext connectionManager;
    private final AccountCache accountRegistry;
    
    /*
     * Content handler
     */
    private final ProvisioningContentHandler contentHandler;
    
    public TransportNackHandler(ConnectionContext connectionManager, AccountCache accountRegistry, final ProvisioningContentHandler contentHandler)
    {
        this.connectionManager = connectionManager;
        this.accountRegistry = accountRegistry;
        this.contentHandler = contentHandler;
    }

    @Override
    public void sendFrame(PacketHeader header, short code, byte opcode, short data, short totalCount, short length)
    {
        // The destination address code doubles as the account id. If no account matches, only the
        // connection reset below happens.
        Z7Account account = accountRegistry.getItemById((int)header.getDestinationAddress().getCode());
        ClientConnectionManager clientManager = connectionManager.getConnectionManager();
        // The reset runs for every nack before the opcode is examined, so even nacks that end up
        // only logged clear the connection state. The account's connection info is reset only when
        // both the manager and the account exist.
        if(clientManager != null)
        {
            if(account != null)
            {
                account.getConnectionInfo().reset();
            }
            clientManager.resetState();
        }
        
        if(account != null)
        {
            // Opcodes 25, 67 and 71 return from inside this switch. Opcodes 69, 49 and any others
            // fall through to the status-based handling below.
            switch(opcode)
            {          
                case 25: // relogin required
                    TransportAddress addr = account.getConnectionInfo().getAddress();
                    // Re-login goes ahead only when a stored address exists and the account is not
                    // busy. Otherwise the nack is logged and dropped.
                    if(addr != null && !account.isBusy())
                    {
                        Z7Logger.warning("Z7ClientTransportManager", "Client account " + account.nickname + " relogin required, unable to route data");
                        Z7Logger.fine("Z7ClientTransportManager", "From:" + header.getSourceAddress() + " current:" + addr);
                        // Status is set to 4 before the cloned address is dispatched.
                        account.setStatus((byte) 4);
                        /*
                         * Clone the current address with a cleared code
                         */
                        cloneAddressForAccount(account, addr);
                        return;
                    }
                    Z7Logger.warning("Z7ClientTransportManager", "Error, account " + account.nickname + " with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
                    return;
                    
                case 69: // key renewal required
                    Z7Logger.info("Z7ClientTransportManager", "Received nack " + opcode + ", key renewal required.");
                    break;
                case 49: // reauthentication required
                    Z7Logger.severe("Z7ClientTransportManager", "TODO - reauthenticate code missing.");
                    break;
                    
                case 67: // subscription expired
                    Z7Logger.warning("Z7ClientTransportManager", "Client account " + account.nickname + " subscription has expired, unable to route data");
                    // Work is handed to the task executor with the opcode and content handler, and
                    // the method returns, so status-based handling is skipped.
                    connectionManager.getTaskExecutor().submitNackDetails(account, opcode, contentHandler);
                    return;
                case 71: // silent relogin required
                    Z7Logger.info("Z7ClientTransportManager", "Got silent relogin required nack");
                    // Unlike case 25, the clone is made from the packet's source address, not the
                    // stored one. It is dispatched before the content handler sees it.
                    final TransportAddress currentAddr = cloneAddressForAccount(account, header.getSourceAddress());
                    if(contentHandler != null)
                    {
                        contentHandler.onReloginRequired(currentAddr, header.getDestinationAddress(), true, null);

                    }
                    else
                    {
                        Z7Logger.warning("Z7ClientTransportManager", "Cannot process silent relogin required nack, provisioning content handler not available");
                    }
                    return;
                default: 
                    break;
            }
            
            // Example: nack 49 on an account with status 3 logs a severe message in the first
            // switch, then disables the endpoint here with false, leaving pending data.
            int status = account.status;
            if (status == 3)
            {
                switch (opcode)
                {
                case 16:
                case 48:
                case 49:
                case 50:
                    Z7Logger.info("Z7ClientTransportManager", "Received nack: " + opcode + " for packet, flagging account " + account.nickname + " connection as down, leaving pending data as is");
                    // The second argument is false here and true in the next group, which matches
                    // the log texts about keeping versus timing out pending data.
                    account.setEndpointEnabled(false, false);                
                    return;
                case 18:
                case 19:
                case 23:
                case 26:
                case 66:
                case 68:
                    Z7Logger.info("Z7ClientTransportManager", "Received nack: " + opcode + " for packet, flagging account " + account.nickname + " connection as down and timing out all pending data");
                    account.setEndpointEnabled(false, true);                
                    return;
                default:
                    break;
                }
            }
            else if (status == 6)
            {
                // This switch tests the nacked packet's own opcode, not the nack opcode. Packets
                // with opcode 2, 3 or 7 leave status 6 as it is. Any other packet sets status 3
                // and enables the endpoint.
                switch (header.getOpcode())
                {
                case 2:
                case 3:
                case 7:
                    break;
                default:
                    account.setStatus((byte) 3);
                    account.setEndpointEnabled(true, false); 
                    return;
                }
                
            }

            // The only effect for a packet with opcode 2 is this log line.
            if(header.getOpcode() == 2)
            {
                Z7Logger.info("Z7ClientTransportManager", "Received nack: " + opcode + " for packet for account " + account.nickname + ", ignoring for now");
            }
        }

    }
    
    /**
     * Builds a copy of the source address with its code set to 0 and passes it to the account's
     * transfer factory when there is one. The copy is returned either way.
     */
    private TransportAddress cloneAddressForAccount(Z7Account account, TransportAddress source)
    {
        TransportAddress addr = new TransportAddress(source);
        addr.setCode((byte)0);
        
        if(account.getTransferFactory() != null)
        {
            account.getTransferFactory().dispatch(addr);
        }
        return addr;
    }
    
    @Override
    public void sendAck(PacketHeader header, short code, short data, short totalCount, short length)
    {
        // Every ack resets the connection manager state when a manager exists.
        ClientConnectionManager clientManager = connectionManager.getConnectionManager();
        if(clientManager != null) clientManager.resetState();
    }

    @Override
    public void sendStatus(PacketHeader header, boolean firstFlag, boolean secondFlag)
    {
        Z7Account account = accountRegistry.getItemById((int)header.getDestinationAddress().getCode());
        // The account is concatenated even when it is null, so the log then shows "null".
        Z7Logger.fine("Z7ClientTransportManager", "Status message received from " + header.getSourceAddress() + " for account #" + (int)header.getDestinationAddress().getCode() + " (" + account + ")");
        // Endpoint state 1 is recorded only for a known account.
        if (account != null) account.setEndpointState((byte) 1);
    }

    @Override
    public void flush()
    {
        // Logs a keepalive timeout and asks the current connection manager, if any, to schedule a
        // disconnect.
        Z7Logger.info("Z7ClientTransportManager", "Keepalive timed out, forcing disconnection");
        ClientConnectionManager clientManager = connectionManager.getConnectionManager();
        if(clientManager != null) clientManager.scheduleDisconnect(false);
    }
}
