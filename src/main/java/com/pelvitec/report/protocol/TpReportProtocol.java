/*
 * Sends report records over a FilterTransport in typed blocks and relays the remote side's answer
 * to ResultListeners. start wraps the caller's stream in a new BlockWriter; add groups consecutive
 * records of one type under a header taken from their registered codec; finish ends the stream and
 * drops the writer. Because of this, start must come before add and finish. execute then sends
 * asynchronously with the writer and token from its params. Replies arrive through processSignal
 * for packet id 2, while transport errors and timeouts report failure with a null result.
 */
package com.pelvitec.report.protocol;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.BlockRegistry;
import com.pelvitec.report.codec.RecordCodec;
import com.pelvitec.analytics.report.record.Record;
import com.pelvitec.j.BlockWriter;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.StreamWrapper;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.record.IntPairRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TpReportProtocol implements ReportChannel, StreamHandler, ResponseListener
{
    private Set listeners = new HashSet();

    private BlockWriter marshaller;

    /**
     * Records committed since the last execute or reset; it only feeds a log message.
     */
    private int recordCount = 0;

    private FilterTransport transport;

    private byte protocolId;

    private TransportAddress request;

    /**
     * Type of the block most recently opened; reset leaves it unchanged, but blockOpen being false
     * still forces a new header.
     */
    private byte blockType;

    private boolean blockOpen;

    public TpReportProtocol( FilterTransport transport, int ip, byte protocolId )
    {
        this.transport = transport;

        this.protocolId = protocolId;

        this.transport.registerDefaultHandler( this.protocolId, (short) 0x121, this );

        this.request = new TransportAddress( ip, 7, this.protocolId );
    }

    @Override
    public boolean finish()
    {
        try
        {
            // On failure the writer is kept and false is returned; reset runs only after a
            // successful end.
            marshaller.endStream();
        }
        catch ( IOException ex )
        {
            Z7Logger.severe( "SevenTPReportProtocol", "End packet failed or failed to send over socket." );

            return false;
        }

        Z7Logger.fine( "SevenTPReportProtocol", "Transmission completed." );

        reset();

        return true;
    }

    @Override
    public boolean add( Record record )
    {
        try
        {
            if ( record != null )
            {
                byte blockType = record.getType();

                // Changing type closes the open block first; adding types A, A, B writes one block
                // holding both A records, then opens a block for B.
                if ( ( this.blockType != blockType ) )
                    closeBlock();

                // An unregistered type yields null, and the resulting NullPointerException is
                // caught below, so add returns false.
                RecordCodec codec = BlockRegistry.lookup( blockType );

                if ( !blockOpen )
                {
                    // blockType only advances when the header is written, so after a refused
                    // header the next add of the same type tries again.
                    if ( marshaller.writeHeaders( codec.getName(), 1, codec.getFieldIds(),
                            codec.getFieldFlags() ) )
                    {
                        blockOpen = true;
                        this.blockType = blockType;

                        Z7Logger.fine( "SevenTPReportProtocol", "Started block with type "
                            + blockType );
                    }
                }

                // A refused commit, like a null record, falls through to close the block, so the
                // next add starts a fresh header.
                if ( codec.encode( record, marshaller ).commit() )
                {
                    recordCount++;

                    return true;
                }
            }

            Z7Logger.fine( "SevenTPReportProtocol",
                "Don't have entries in storage or buffer is full. Records in package = "
                    + recordCount );

            closeBlock();
        }
        catch ( Exception ex )
        {
            Z7Logger.severe( "SevenTPReportProtocol",
                "Record add or start block failed." );
        }

        return false;
    }

    private void closeBlock() throws IOException
    {
        if ( blockOpen )
        {
            marshaller.endBlock();

            Z7Logger.fine( "SevenTPReportProtocol", "Block ended with type "
                + blockType );

            blockOpen = false;
        }
    }

    @Override
    public boolean execute( Map params )
    {
        // The count is cleared even when the call then fails for lack of a token.
        this.recordCount = 0;

        // Null params or a missing token return false without sending.
        Object cid = params != null ? params.get( "token" ) : null;

        if ( cid == null )
            return false;

        StreamWrapper writer = (StreamWrapper) params.get( "writer" );

        // Only SUCCESS counts; the answer arrives later through processSignal or the failure
        // callbacks.
        if ( transport.sendAsync( protocolId, request, (short) 0x121, (short) 1, writer,
            this, cid ) == Result.SUCCESS )
        {
            Z7Logger.fine( "SevenTPReportProtocol", "Execution success" );
            return true;
        }

        return false;
    }

    @Override
    public boolean start( OutputStream outputStream )
    {
        // Any previous writer is replaced without being reset.
        marshaller = new BlockWriter();

        try
        {
            long time = System.currentTimeMillis();

            // 8K
            if ( !marshaller.beginBlock( time, outputStream, 8 * 1024 ) )
            {
                Z7Logger.fine( "SevenTPReportProtocol", "Ops, buffer is too small" );

                releaseMarshaller();

                return false;
            }
        }
        catch ( IOException ex )
        {
            Z7Logger.severe( "SevenTPReportProtocol", "Start packet in marshaller failed. Reset." );

            releaseMarshaller();

            return false;
        }

        Z7Logger.fine( "SevenTPReportProtocol", "Start successful." );

        return true;
    }

    @Override
    public void reset()
    {
        // After this, add and finish need a new start.
        releaseMarshaller();

        this.recordCount = 0;
        this.blockOpen = false;
    }

    private void releaseMarshaller()
    {
        if ( marshaller != null )
        {
            marshaller.reset();
            marshaller = null;
        }
    }

    @Override
    public void onResponseWithCode( TransportAddress remote, Object cid, byte code )
    {
        // The code byte is ignored; every such response counts as a failure with no record.
        Z7Logger.severe( "SevenTPReportProtocol", "failed to Send :(" );

        notifyFailure( null );
    }

    @Override
    public void onResponse( TransportAddress remote, Object cid )
    {
        // Only logs; success is reported when the packet-2 signal arrives.
        Z7Logger.fine( "SevenTPReportProtocol", "send Successed" );
    }

    @Override
    public void onFailure( TransportAddress remote, Object cid )
    {
        Z7Logger.fine( "SevenTPReportProtocol", "send TimeOut" );

        notifyFailure( null );
    }

    @Override
    public Result processInput( Object cid, PacketHeader header, short type, short packetId, InputStream data )
    {
        return Result.NOT_HANDLED;
    }

    @Override
    public Result processOutput( Object cid, PacketHeader header, short type, short packetId, InputStream data )
    {
        return Result.NOT_HANDLED;
    }

    @Override
    public Result processSignal( Object cid, PacketHeader header, short type, short packetId, InputStream data )
    {
        // Ids other than 2 are declined, and a read or cast error yields ERROR instead of
        // throwing.
        Result result = Result.SUCCESS;

        try
        {
            // Process only responses
            switch ( packetId )
            {
                case 2:
                    // The cid, header and type are not checked; any packet id 2 is read as a
                    // serialized FeedEntry.
                    FeedEntry entry = (FeedEntry) Serializer.read( data );
                    dispatchResult( new IntPairRecord( entry ) );
                    break;
                default:
                    result = Result.NOT_HANDLED;
            }
        }
        catch ( Exception exception )
        {
            Z7Logger.severe( "SevenTPReportProtocol", "Handling response error." + exception.getMessage() );

            result = Result.ERROR;
        }

        return result;
    }

    private void dispatchResult( IntPairRecord result )
    {
        // An unset reply means success; otherwise the reply itself is passed to onFailure.
        if ( result.isUnset() )
            notifySuccess( result );
        else
            notifyFailure( result );
    }

    @Override
    public void addListener( ResultListener listener )
    {
        if ( listener != null )
            listeners.add( listener );
    }

    private void notifyFailure( IntPairRecord failedRecord )
    {
        // The HashSet iterator is fail-fast, so a listener that adds a listener during this loop
        // triggers ConcurrentModificationException.
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); )
        {
            ResultListener listener = (ResultListener) iter.next();
            listener.onFailure( failedRecord );
        }
    }

    private void notifySuccess( IntPairRecord successedRecord )
    {
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); )
        {
            ResultListener listener = (ResultListener) iter.next();
            listener.onSuccess( successedRecord );
        }
    }
}
