package com.pelvitec.provisioning;

import app.logging.TagLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Transport packet header.
 */
public class PacketHeader
{
	private static final TagLogger log = TagLogger.forName("com.pelvitec.transport.Z7TransportPacketHeader");
	
	// Transport version
	private byte version;

	// Opcode for the message indicating the purpose of the message
	private byte opcode;

	// Packet size including the header size
	private int packetSize;

	// Transport address of the source
	private TransportAddress sourceAddress;

	// Destination address of the request
	private TransportAddress destinationAddress;
    
    private boolean validated;
	
    private boolean valid;

    private byte errorCode;
    
    private boolean flagged;
    
    private int checkCount;

    private byte relayIdHint;
    
    private HeaderContainer optionalAttributes;

	// Empty header with empty addresses
	public PacketHeader()
	{
		// Version, opcode and size stay zero, so validate fails on the version check.
		sourceAddress		= new TransportAddress();
		destinationAddress	= new TransportAddress();
	}

	/**
	 * The addresses are stored by reference, so later changes to them show in this header.
	 */
	public PacketHeader(byte version, byte opcode, int packetSize, TransportAddress transportSourceAddress, TransportAddress transportDestinationAddress, byte relayIdHint)
	{
		this.sourceAddress			= transportSourceAddress;
		this.destinationAddress		= transportDestinationAddress;
		this.relayIdHint			= relayIdHint;
		this.version				= version;
		this.opcode					= opcode;
		this.packetSize				= packetSize;
		this.validated				= false;
		this.valid					= false;
		this.errorCode				= 0;
		this.flagged				= false;
		this.checkCount				= 0;
	}

	/**
	 * Gets the opcode provided by this header
	 */
	public byte getOpcode()
	{
		return opcode;
	}

	/**
	 * Return the total packet size in bytes, including the header and all attributes
	 */
	public int getPacketSize()
	{
		return packetSize;
	}

	/**
	 * Return the packet payload size in bytes
	 */
	public int getPayloadSize()
	{
		// For example, packetSize 100 with no attributes gives 100 - 25 = 75 payload bytes.
		return packetSize - getHeaderSize();
	}

	/**
	 * The 25 fixed bytes are magic 2, version 1, opcode 1, size 4, two 8-byte addresses and relay
	 * hint 1.
	 */
	public int getHeaderSize()
	{
		// The fixed part of the header is 25 bytes
		if(hasAttributes())
		{
			return 25 + optionalAttributes.encodedLength();
		}
		else
		{
			return 25;
		}
	}

	/**
	 * Set the total packet size
	 */
	public void setPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	/**
	 * Gets the source address
	 */
	public TransportAddress getSourceAddress()
	{
		return sourceAddress;
	}

	/**
	 * Gets the destination address
	 */
	public TransportAddress getDestinationAddress()
	{
		return destinationAddress;
	}
    
    public byte getRelayIdHint()
    {
        return relayIdHint;
    }

    /**
     * Validate the header, checking that the version, opcode and packet size fall within permissible values.
     * 
     * This function will only check the packet header once.
     * 
     * @return True on success, false on failure
     */
    public boolean validate()
    {
    	// The result is cached until read() clears it. Each failing check overwrites errorCode, so
    	// only the last failure is reported: a bad version and an oversized packet together give
    	// 65. A version failure leaves errorCode 0, the same as success, so check the return
    	// value.
    	if (validated)
    	{
    		return valid;
    	}
    	else
    	{
    		validated = true;
    		valid = true; // optimistic
        	errorCode = 0;
    		
	        // Only version 1 is accepted
	        if (version < 1 || version > 1)
	        {
	            valid = false;
	        	errorCode = 0;
	        }
	
    		if (opcode > 7)
            {
                valid = false;
                errorCode = 1;
            }
                
            // At least the header size and at most 5 MB
            if (packetSize > 5242880 || packetSize < getHeaderSize())
            {
                valid = false;
                errorCode = 65;
            }

            return valid;
    	}    
    }

	/**
	 * Obtain the error code of the transport header, validating the header first.
	 */
	public byte getErrorCode()
	{
		// Calling validate here makes the code meaningful even if validate was never called.
		validate();
		
		return errorCode;
	}

    /**
     * Gets the packet processing flag 
     */
	public boolean isFlagged()
	{
		return flagged;
	}
	
	/**
	 * Sets the packet processing flag 
	 */
	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

    /**
     * Sets the optional attributes for the packet header.
     * 
     * @param optionalAttributes The attributes of the packet.
     */
    public void setOptionalAttributes(HeaderContainer optionalAttributes)
    {
        this.optionalAttributes = optionalAttributes;
    }
    
	/**
     * Gets the optional attributes for the packet header.
     * 
	 * @return The optional attributes associated with this packet header
	 */
	public HeaderContainer getOptionalAttributes()
	{
		return optionalAttributes;
	}

	/**
	 * Write the transport packet header to a data stream.
	 *
	 * @param packetStream - data stream for the transport packet
	 */
	public void write(DataOutputStream packetStream) throws IOException
	{
		DataOutputStream dos = null;

		try
		{
			dos                = packetStream;
			boolean hasAttributes	= hasAttributes();
			byte encodedOpcode	= opcode;

            // The high bit marks attributes on the wire, so an opcode using it would read back as
            // flagged. The catch below turns this into an IOException.
            if ((encodedOpcode & 0x80) != 0)
            {
                throw new IllegalStateException("Provided opcode " + encodedOpcode + " high order bit must not be used");
            }
			
			// An empty attribute container is neither flagged nor written, which matches the
			// 25-byte size getHeaderSize reports.
			if(hasAttributes)
			{
				encodedOpcode |= 0x80;
			}

			// Header magic 0x7A37
			dos.writeShort(31287);

			dos.write(version);
			dos.write(encodedOpcode);

			dos.writeInt(packetSize);

			sourceAddress.write(dos);
			destinationAddress.write(dos);

            dos.write(relayIdHint);
            
			if(hasAttributes)
			{
				optionalAttributes.write(dos);
			}
		}
		catch(Exception ex)
		{
			log.warning("Error attempting to serialize the transport header[reason = " + ex.getMessage() + "] buffer = " + dos + " m_sourceAddress=" + sourceAddress
							+ " m_destinationAddress=" + destinationAddress, ex);
			// Every failure, including the opcode check, leaves as an IOException carrying only
			// the message.
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Read the packet header from the provided data stream.
	 *
	 * @param packetStream - data stream for the transport packet header
	 */
	public void read(DataInputStream packetStream) throws IOException
	{
		// Reading starts at the version byte, so the caller must already have consumed the 2-byte
		// magic that write emits.
		DataInputStream dis = packetStream;

		version				= dis.readByte();
		opcode 				= dis.readByte();
		packetSize			= dis.readInt();

		// Existing address objects are filled in place, so references handed out earlier see the
		// new values.
		if(sourceAddress == null)
			sourceAddress = new TransportAddress();
        sourceAddress.read(dis);

		if(destinationAddress == null)
			destinationAddress = new TransportAddress();
        destinationAddress.read(dis);

        relayIdHint			= dis.readByte();
		
		boolean hasAttributes = hasExtendedFlag(opcode);

		// The bit is known to be set here, so XOR clears it, e.g. 0x81 becomes 0x01.
		if(hasAttributes)
		{
			// Mask off the extended flag
			opcode ^= 0x80;
		}
	
		// The content changed, so validation must run again.
		this.validated				= false;
		this.valid					= false;
		this.errorCode				= 0;
		this.flagged				= false;
		this.checkCount				= 0;
		
		if(hasAttributes)
		{
			this.optionalAttributes = new HeaderContainer();
			optionalAttributes.read(dis);
		}
		else
		{
			this.optionalAttributes = null;
		}
	}

	/**
	 * Returns true if the extended flag in the opcode is set.
	 *
	 * @param opcode - Opcode
	 * @return returns true if the extended flag in the opcode is set.
	 */
	private static boolean hasExtendedFlag(byte opcode)
	{
		return ((opcode & 0x80) != 0);
	}

	public String toString()
	{
		return "Z7TransportPacketHeader : " + "version = " + version + ", opcode = " + opcode + ", packetSize = " + packetSize + ", src = " + sourceAddress + ", dst = "
						+ destinationAddress + ", relayIdHint = " + relayIdHint + ", optionalAttributes = " + optionalAttributes;
	}

	private boolean hasAttributes()
	{
		return (optionalAttributes != null && !optionalAttributes.isEmpty());
	}
    
    /**
     * Used for logging. Values outside 0..6 print as unknown with the raw number.
     */
    public String getOpcodeName()
    {
        String name = null;
        switch(opcode)
        {
            case 0: name = "data"; break;
            case 1: name = "ACK"; break;
            case 2: name = "NACK"; break;
            case 3: name = "ping"; break;
            case 4: name = "PACK"; break;
            case 5: name = "status"; break;
            case 6: name = "resolve"; break;
            default: name = "unknown(" + opcode + ")"; break;
        }
        
        return name;
    }
    
}
