/*
 * Chooses the stream filter applied to a packet payload from its content type. Type 32 deflates or
 * inflates through CompressionStreams, 64 uses AesStreams, and 96 and 97 use CryptoStreams with
 * mode argument 1 or 2 respectively. The two wrap methods override AbstractZ7TransportMultiplexer
 * hooks, and describeService and getServiceName both return contentIdToString for logging.
 */
package com.pelvitec.provisioning;

import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport that wraps payload streams according to their content type
 * (compressed or encrypted).
 */
public class FilterTransport extends AbstractZ7TransportMultiplexer
{
    /** The name of a service (content id) for the logs. */
    public static String describeService(short serviceId)
    {
        return contentIdToString(serviceId);
    }

    public static String getServiceName(short serviceId)
    {
        return contentIdToString(serviceId);
    }

    public FilterTransport(DataOutputStream dos, DataInputStream dis, PropertyStore propertyStore)
    {
    	super(dos, dis, propertyStore);
    }
    
    public FilterTransport(DataOutputStream dos, DataInputStream dis, PropertyStore propertyStore, TransportParser packetParser)
    {
        super(dos, dis, propertyStore, packetParser);
    }
    
	@Override
	public OutputStream wrapOutputStream(short contentType, byte[] key, OutputStream out)
	{
        // Stays null for any content type other than 32, 64, 96 and 97, and for the three keyed
        // types when key is null, so callers receive null rather than the unwrapped stream.
        OutputStream output = null;

		switch(contentType)
		{
		case 32: // compressed
			output = CompressionStreams.deflateStream(out);
			break;
			
		// The encrypting types need a key; without one the case leaves output null instead of
		// falling back to plain output.
		case 64:
		{
			if(key != null)
			{
				output = AesStreams.encryptStream(key, out);
			}
			break;
		}

		case 96:
		{
			if(key != null)
			{
				output = CryptoStreams.createEncryptingStream(key, out, 1);
			}
			break;
		}
			
		case 97:
		{
			if(key != null)
			{
				output = CryptoStreams.createEncryptingStream(key, out, 2);
			}
			break;
		}
		}

		return output;
	}

	@Override
	public InputStream wrapInputStream(short contentType, byte[] key, InputStream in)
	{
        // Mirrors wrapOutputStream case by case, so each content type is read back through the
        // matching inverse filter; an unknown type or a missing key returns null.
        InputStream input = null;

		switch(contentType)
		{
		case 32: // compressed
			input = CompressionStreams.inflateStream(in);
			break;
						
		case 64:
		{
			if(key != null)
			{
				input = AesStreams.decryptStream(key, in);
			}
			break;
		}

		case 96:
		{
			if(key != null)
			{
				input = CryptoStreams.createDecryptingStream(key, in, 1);
			}
			break;
		}
			
		case 97:
		{
			if(key != null)
			{
				input = CryptoStreams.createDecryptingStream(key, in, 2);
			}
			break;
		}
		}

		return input;
	}

}
