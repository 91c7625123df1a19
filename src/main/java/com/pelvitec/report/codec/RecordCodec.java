/*
 * Converts a record to and from bytes: a type byte, the eight-byte creation time, then for each
 * field a tag byte, a value-type byte and the value. Integers (1), longs (2) and US-ASCII strings
 * (3, with an int length) are handled here. Any other value is written as type 4 by the subclass's
 * writeField and read back by the readField of the codec registered for the leading byte.
 * Subclasses also create empty records and supply the name, field ids and flags that
 * TpReportProtocol puts in block headers.
 */
package com.pelvitec.report.codec;

import com.pelvitec.report.BlockRegistry;
import com.pelvitec.analytics.report.record.Record;
import com.pelvitec.j.BlockWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract public class RecordCodec
{

    public Record deserialize( byte[] bytes ) throws IOException
    {
        Record record = null;

        DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );

        try
        {
            // The leading byte, not this instance, picks the codec, so any codec can decode any
            // registered type; an unregistered byte returns null.
            RecordCodec codec = BlockRegistry.lookup( in.readByte() );

            if ( codec == null )
                return null;

            record = codec.createRecord();

            if ( record == null )
                return null;

            // read created time
            record.setCreatedAt( in.readLong() );

            // For a byte array stream, available() is the number of bytes left, so fields are read
            // until the input is used up.
            while ( in.available() > 0 )
            {
                byte tag = (byte) in.read();
                byte valueType = (byte) in.read();

                switch ( valueType )
                {
                    case 1:
                        record.setField( tag, Integer.valueOf( in.readInt() ) );
                    break;

                    case 2:
                        record.setField( tag, Long.valueOf( in.readLong() ) );
                    break;

                    case 3: // String
                        // A truncated string makes readFully throw EOFException, which propagates
                        // after the finally block closes the stream.
                        int len = in.readInt();
                        byte[] stringBytes = new byte[len];
                        in.readFully( stringBytes, 0, len );
                        record.setField( tag, new String( stringBytes, "US-ASCII" ) );
                    break;

                    default:
                        // Any unknown value type, including the 4 that serialize writes, goes to
                        // the codec selected by the type byte.
                        codec.readField( tag, record, in );
                    break;
                }
            }
        }
        finally
        {
            try
            {
                in.close();
            }
            catch ( IOException e )
            {
            }
        }

        return record;
    }

    public byte[] serialize( Record record ) throws IOException
    {
        byte[] bytes = null;

        if ( record != null )
        {
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( byteArrayStream );

            try
            {
                int numAttrs = record.getFieldCount();

                // write type code
                out.write( record.getType() );

                // write cts
                out.writeLong( record.getCreatedAt() );

                for ( int i = 0; i < numAttrs; i++ )
                {
                    int attr = record.getFieldId( i );

                    Object value = record.getField( attr );

                    // Field ids are cut to one byte, so an id of 200 is written as -56 and comes
                    // back as tag -56.
                    out.write( (byte) attr );

                    // Example: Integer 5 under id 3 becomes the bytes 03 01 00 00 00 05.
                    if ( value instanceof Integer )
                    {
                        out.write( 1 );
                        out.writeInt( ( (Integer) value ).intValue() );
                    }
                    else if ( value instanceof String )
                    {
                        out.write( 3 );

                        // Characters outside US-ASCII are encoded as '?', so they do not survive
                        // the round trip.
                        byte[] stringBytes = ( (String) value ).getBytes( "US-ASCII" );

                        out.writeInt( stringBytes.length );
                        out.write( stringBytes );
                    }
                    else if ( value instanceof Long )
                    {
                        out.write( 2 );
                        out.writeLong( ( (Long) value ).longValue() );
                    }
                    else
                    {
                        // Null values also land here, so writeField must handle them.
                        out.write( 4 );
                        writeField( attr, record, out );
                    }
                }

                bytes = byteArrayStream.toByteArray();
            }
            finally
            {
                try
                {
                    byteArrayStream.close();
                }
                catch ( IOException e )
                {
                }
            }
        }

        return bytes;
    }

    /**
     * Encode this record to block
     */
    abstract public com.pelvitec.j.Record encode( Record record, BlockWriter blockWriter ) throws IOException;

    abstract public Record createRecord();

    abstract public String getName();

    abstract public int[] getFieldIds();

    abstract public boolean[] getFieldFlags();

    /**
     * Must write exactly the bytes readField consumes, because type-4 values carry no length and a
     * mismatch shifts every later tag.
     */
    abstract protected void writeField( int attr, Record record, DataOutputStream out )
        throws IOException;

    abstract protected void readField( int attr, Record record, DataInputStream in )
        throws IOException;
}
