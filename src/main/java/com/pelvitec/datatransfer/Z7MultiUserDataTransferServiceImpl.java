/*
 * Runs a request/response data transfer over a Z7Transport, acting both as the side that asks for
 * downloads and as the side that answers download and upload requests. Outgoing download requests
 * (info, chunk, cancel) are built as IntArrayMap parameter sets and recorded in m_pendingRequests
 * under their observer. They are sent with this object as delivery observer and the download
 * observer as token. Incoming requests reach processRequest, which offers them in turn to the
 * registered data providers or receivers and sends back a success or failure response. Replies
 * handed to processResponse, and transport failures or timeouts reported through sendFailed and
 * sendTimedOut, remove the pending entry and call the matching observer method.
 */
package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements the logic of the data transfer service that can be shared for the
 * download and upload operations.
 */
public class Z7MultiUserDataTransferServiceImpl implements Z7MultiDataTransferService, Z7TransportDeliveryObserver, Z7ContentSpecificService
{
    //
    // Private inner types
    //

    /**
     * Holds the information associated to a pending request.
     */
    private final class RequestInformation
    {
        /**
         * The parameter map that was sent. It is kept so that the object identifier (key 2) and,
         * for chunk requests, the offset and size (keys 6 and 7) can be handed back to the
         * observer when the reply or a failure arrives, because those values are read from here
         * rather than from the reply.
         */
        public IntArrayMap request;
        /**
         * The request command id, which is 1, 4 or 7 in this class; communicateError switches on
         * it to pick which failure callback to invoke.
         */
        public short commandId;

        private RequestInformation (IntArrayMap request, short commandId)
        {
            this.request = request;
            this.commandId = commandId;
        }
    }

    //
    // Protected variables
    //

    /**
     * Logger object
     */
    protected final Logger m_logger = Logger.getLogger (getClass ());

    /**
     * The content id to be used in transport messages.
     */
    protected short m_contentId = 0;

    /**
     * The object that sends the messages for this service.
     */
    protected Z7Transport m_transport = null;

    /**
     * The local instance id
     */
    protected byte m_localInstanceId = 0;

    /**
     * The data providers
     */
    protected List m_dataProviders = null;

    /**
     * The data receivers
     */
    protected List m_dataReceivers = null;

    //
    // Private fields
    //

    /**
     * The pending requests made by the local user. Maps download observers with request informations.
     */
    private Map m_pendingRequests = null;

    //
    // Constructors
    //

    public Z7MultiUserDataTransferServiceImpl (short contentId, Z7Transport transport, byte localInstanceId)
    {
        m_contentId = contentId;
        m_transport = transport;
        m_localInstanceId = localInstanceId;

        // Keys are download observers, so lookups use the observer's equals and hashCode, and one
        // observer can have at most one tracked request at a time.
        m_pendingRequests = new HashMap ();

        // Providers serve request commands 1, 4 and 7 and receivers serve 10, 13 and 16 in
        // processRequest; list order is the order in which they are asked.
        m_dataProviders = new ArrayList ();
        m_dataReceivers = new ArrayList ();
    }

    //
    // Z7MultiDataTransferService methods
    //

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#addDataReceiver(com.pelvitec.datatransfer.Z7DataTransferDataReceiver)
     */
    public void addDataReceiver (Z7DataTransferDataReceiver dataReceiver)
    {
        // Appended at the end, so a receiver added later is asked only after every earlier one has
        // answered Z7_S_NOTHING_TO_DO.
        m_dataReceivers.add (dataReceiver);
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#removeDataReceiver(com.pelvitec.datatransfer.Z7DataTransferDataReceiver)
     */
    public void removeDataReceiver (Z7DataTransferDataReceiver dataReceiver)
    {
        // List.remove(Object) drops only the first equal entry, so a receiver added twice stays
        // registered once.
        m_dataReceivers.remove (dataReceiver);
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#addDataProvider(com.pelvitec.datatransfer.Z7DataTransferDataProvider)
     */
    public void addDataProvider (Z7DataTransferDataProvider dataProvider)
    {
        // Appended at the end, so this provider is asked after all providers added before it.
        m_dataProviders.add (dataProvider);
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#removeDataProvider(com.pelvitec.datatransfer.Z7DataTransferDataProvider)
     */
    public void removeDataProvider (Z7DataTransferDataProvider dataProvider)
    {
        m_dataProviders.remove (dataProvider);
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#downloadInfo(java.lang.Object, com.pelvitec.transport.Z7TransportAddress, com.pelvitec.datatransfer.Z7DataTransferDownloadObserver)
     */
    public Z7Result downloadInfo (Object objectIdentifier, Z7TransportAddress peerAddress,
            Z7DataTransferDownloadObserver observer)
    {
        // Build the request parameters and send the request to the Transport layer

        IntArrayMap parameters = new IntArrayMap ();

        // Key 1 carries this service's content id and key 2 the caller's object identifier;
        // processRequest on the serving side reads key 2 back as the object identifier and puts
        // the content id under key 1 of its reply.
        parameters.put (1, new Short (m_contentId));
        parameters.put (2, objectIdentifier);

        // Recorded before the send, replacing any earlier entry for the same observer, so that a
        // reply or a transport failure carrying the observer as token can find the command id and
        // parameters.
        m_pendingRequests.put (observer,
                               new RequestInformation (parameters, (short) 1));

        // This object is passed as delivery observer, so sendFailed and sendTimedOut are its
        // callbacks, and the observer travels as token, which is how processResponse and the
        // failure callbacks get it back.
        Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, (short) 254,
                                                   (short) 1, parameters, this, observer);

        if (Z7Result.Z7_FAILED (result))
        {
            m_logger.warn ("Failed to send download info request, error " + result);

            // A request that was not sent will get no reply, so its entry is dropped here; the
            // caller learns of this failure only from the returned result, not through the
            // observer.
            m_pendingRequests.remove (observer);
        }

        return result;
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#downloadChunk(java.lang.Object, com.pelvitec.transport.Z7TransportAddress, int, int, com.pelvitec.datatransfer.Z7DataTransferDownloadObserver)
     */
    public Z7Result downloadChunk (Object objectIdentifier, Z7TransportAddress peerAddress, int offset, int size,
                                   Z7DataTransferDownloadObserver observer)
    {
        // Build the request parameters and send the request to the Transport layer

        IntArrayMap parameters = new IntArrayMap ();

        parameters.put (1, new Short (m_contentId));
        parameters.put (2, objectIdentifier);
        // Offset and size go under keys 6 and 7, the keys processRequest reads for command 4 and
        // the keys read back, with -1 as fallback, when the reply or a failure is reported.
        parameters.put (6, new Integer (offset));
        parameters.put (7, new Integer (size));

        // Command id 4 is stored so that a failure can be reported through chunkDownloadFailed
        // with the requested offset and size.
        m_pendingRequests.put (observer,
                               new RequestInformation (parameters, (short) 4));

        Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, (short) 254,
                                                   (short) 4, parameters, this, observer);

        if (Z7Result.Z7_FAILED (result))
        {
            m_logger.warn ("Failed to send download chunk request, error " + result);

            // Same rollback as for info requests: an unsent chunk request must not stay pending.
            m_pendingRequests.remove (observer);
        }

        return result;
    }

    /**
     * @see com.pelvitec.datatransfer.Z7MultiDataTransferService#cancelDownload(java.lang.Object, com.pelvitec.transport.Z7TransportAddress, com.pelvitec.datatransfer.Z7DataTransferDownloadObserver)
     */
    public Z7Result cancelDownload (Object objectIdentifier, Z7TransportAddress peerAddress,
            Z7DataTransferDownloadObserver observer)
    {
        // Build the request parameters and send the request to the Transport layer

        IntArrayMap parameters = new IntArrayMap ();

        parameters.put (1, new Short (m_contentId));
        parameters.put (2, objectIdentifier);

        // Tracked like any other request, so this replaces any entry the same observer still
        // holds; from here on, replies for that observer are resolved against the cancel's
        // parameters.
        m_pendingRequests.put (observer,
                               new RequestInformation (parameters, (short) 7));

        Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, (short) 254,
                                                   (short) 7, parameters, this, observer);

        if (Z7Result.Z7_FAILED (result))
        {
            m_logger.warn ("Failed to send download cancel request, error " + result);

            // An unsent cancel is removed again and reported only through the returned result.
            m_pendingRequests.remove (observer);
        }

        return result;
    }

    //
    // Z7TransportDeliveryObserver methods
    //

    /**
     * @see com.pelvitec.transport.Z7TransportDeliveryObserver#sendSucceeded(com.pelvitec.transport.Z7TransportAddress, java.lang.Object)
     */
    public void sendSucceeded (Z7TransportAddress source, Object token)
    {
        // Do nothing, send success will be signaled on reception of the response
    }

    /**
     * @see com.pelvitec.transport.Z7TransportDeliveryObserver#sendFailed(com.pelvitec.transport.Z7TransportAddress, java.lang.Object, byte)
     */
    public void sendFailed (Z7TransportAddress source, Object token, byte reasonCode)
    {
        // Only download observers are used as tokens by this class's requests; any other token is
        // ignored here.
        if (token instanceof Z7DataTransferDownloadObserver)
        {
            Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) token;

            // The transport's reason code is turned into a result by Z7_MAKE_TRANSPORT_NACK_ERROR
            // and stored with the send-failed error code.
            communicateError (downloadObserver,
                              new Z7Error (Z7ErrorCode.Z7_ERR_SEND_FAILED,
                                            Z7Result.Z7_MAKE_TRANSPORT_NACK_ERROR (reasonCode)));
        }
    }

    /**
     * @see com.pelvitec.transport.Z7TransportDeliveryObserver#sendTimedOut(com.pelvitec.transport.Z7TransportAddress, java.lang.Object)
     */
    public void sendTimedOut (Z7TransportAddress source, Object token)
    {
        // Same token check as sendFailed; a timeout is reported with the send-timed-out code and
        // Z7_E_PACKET_TIMED_OUT.
        if (token instanceof Z7DataTransferDownloadObserver)
        {
            Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) token;

            communicateError (downloadObserver,
                              new Z7Error (Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, Z7Result.Z7_E_PACKET_TIMED_OUT));
        }
    }

    //
    // Private methods
    //

    /**
     * Removes the request information associated the given download observer and communicate it the given error. For
     * this, informs the observer of the download that has failed.
     *
     * @param downloadObserver The download observer to communicate the error to.
     * @param error The error.
     */
    private void communicateError (Z7DataTransferDownloadObserver downloadObserver, Z7Error error)
    {
        // Remove the request information associated to the download observer and communicate the error

        RequestInformation reqInfo = (RequestInformation) m_pendingRequests.remove (downloadObserver);

        // A missing entry means the request was already answered, already failed, or was replaced
        // by a later request from the same observer; nothing is reported then.
        if (reqInfo != null)
        {
            IntArrayMap parameters = reqInfo.request;
            // The object identifier comes from the stored request, so the observer is told about
            // the same object it asked for.
            Object objectIdentifier = parameters.get (2);

            switch (reqInfo.commandId)
            {
                case 1:
                    downloadObserver.infoDownloadFailed (objectIdentifier, error);
                    break;

                case 4:
                    // -1 is the fallback if key 6 or 7 is absent; requests built by downloadChunk
                    // always set both.
                    int offset = parameters.getInt (6, -1);
                    int size = parameters.getInt (7, -1);

                    downloadObserver.chunkDownloadFailed (objectIdentifier, offset, size, error);
                    break;

                case 7:
                    downloadObserver.downloadCancelFailed (objectIdentifier, error);
                    break;

                // No request method here stores another command id, so nothing is reported for
                // one; the entry has still been removed.
                default:
            }
        }
    }

    //
    // Z7ContentSpecificService methods
    //

    /**
     * @see com.pelvitec.datatransfer.Z7ContentSpecificService#processRequest(com.pelvitec.transport.Z7TransportAddress, byte, java.lang.Object, short, com.pelvitec.util.IntArrayMap)
     */
    public Z7Result processRequest (Z7TransportAddress sourceAddress, byte localInstanceId, Object token, short commandId, IntArrayMap parameters)
    {
        // Zero means no response has been chosen; only a nonzero id leads to sendResponse at the
        // end.
        short responseCommandId = 0;
        // Key 2 holds the object identifier for every request command handled below.
        Object objectIdentifier = parameters.get (2);
        IntArrayMap responseParameters;

        // If the object identifier is a map, include the source address in it so that data providers/receivers may
        // know who the data is coming from/going to
        if (objectIdentifier instanceof IntArrayMap)
        {
            IntArrayMap objectIdentifierMap = (IntArrayMap) objectIdentifier;

            // Key 11 is written into the received identifier map itself, so the provider or
            // receiver handed this object sees the requester's address; the incoming parameters
            // are changed in place.
            objectIdentifierMap.put (11, sourceAddress);
        }

        // Build the response parameters map
        responseParameters = new IntArrayMap ();
        // Every reply, success or failure, starts with this service's content id under key 1.
        responseParameters.put (1, new Short (m_contentId));

        switch (commandId)
        {
            case 1:
            {
                if (m_logger.isDebugEnabled ())
                    m_logger.debug ("Processing download info for object '" + objectIdentifier + "'");

                // Invoke the data providers on the get object info method until one responds appropriately

                int[] totalSize = {-1};
                // One-element arrays act as output parameters that the answering provider fills;
                // totalSize starts at -1 and metadata at null.
                Object[] metadata = {null};
                // Z7_S_NOTHING_TO_DO means a provider declined the object; the loop continues only
                // while that is the answer.
                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                int dataProviderCount = m_dataProviders.size ();
                Z7DataTransferDataProvider dataProvider;

                // Providers are asked in list order and the first result other than
                // Z7_S_NOTHING_TO_DO ends the loop. With providers A and B, if A returns
                // Z7_S_NOTHING_TO_DO and B returns Z7_OK, B's values are used; with an empty list
                // the loop does not run.
                for (int i = 0; i < dataProviderCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);

                    result = dataProvider.getObjectInfo (objectIdentifier, totalSize, metadata);
                }

                // A failure from the answering provider gives reply command 3 with an internal
                // error under key 4.
                if ( Z7Result.Z7_FAILED (result) )
                {
                    // An internal error has occured in the data provider

                    m_logger.warn ("Failed to get object info for object '" + objectIdentifier +
                                   "', error " + result);

                    responseCommandId = 3;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data provider available

                    m_logger.warn ("No provider available for object '" + objectIdentifier + "'");

                    // Reached when the list is empty or every provider declined; the requester
                    // still gets failure reply 3 instead of no reply.
                    responseCommandId = 3;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data receiver not available") );
                }
                else
                {
                    // Success reply 2 carries the total size under key 5 and the metadata under
                    // key 3, the keys processDownloadResponse reads.
                    responseCommandId = 2;
                    responseParameters.put (5, new Integer (totalSize[0]));
                    responseParameters.put (3, metadata[0]);
                }
            }
            break;

            case 4:
            {
                // Offset and size come from keys 6 and 7 as set by downloadChunk, or -1 if
                // missing, and are passed unchanged to each provider.
                int offset = parameters.getInt (6, -1);
                int size = parameters.getInt (7, -1);

                if (m_logger.isDebugEnabled ())
                {
                    m_logger.debug ("Processing download chunk for object '" + objectIdentifier +
                                    "', offset " + offset + ", size " + size);
                }

                // Invoke the data providers on the get data method until one responds appropriately

                byte[][] data = {null};
                // data starts null, so the debug line below logs only once a provider has filled
                // it.
                int[] totalSize = {-1};
                boolean[] isLastChunk = {false};
                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                int dataProviderCount = m_dataProviders.size ();
                Z7DataTransferDataProvider dataProvider;

                // Same first-answer chain as for info requests, here over getObjectData.
                for (int i = 0; i < dataProviderCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);

                    // The same output arrays go to each provider in turn, so anything a declining
                    // provider wrote stays there unless the next one overwrites it.
                    result = dataProvider.getObjectData (objectIdentifier, offset, size, data, totalSize, isLastChunk);

                    //Log
                    if (( null != data[0] ) && m_logger.isDebugEnabled ())
                    {
                        m_logger.debug ("Got " + data[0].length + " bytes of data from data provider");
                    }
                }

                if ( Z7Result.Z7_FAILED (result) )
                {
                    // Log
                    m_logger.warn ("Failed to get object data for object '" + objectIdentifier +
                                   "', offset " + offset + ", size " + size + ", total size " + totalSize[0] +
                                   ", error " + result);

                    responseCommandId = 6;
                    // Z7_E_FILE_TOO_LARGE is the only failure mapped to its own error code with a
                    // message; any other failure becomes an internal error.
                    if (result.equals (Z7Result.Z7_E_FILE_TOO_LARGE))
                        responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG, result,
                                "File size is too big."));
                    else
                        responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data provider available

                    m_logger.warn ("No provider available for object '" + objectIdentifier + "'");

                    responseCommandId = 6;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data receiver not available") );
                }
                else
                {
                    // Success reply 5 carries total size (key 5), chunk bytes (key 9) and the
                    // last-chunk flag (key 8); the offset is not sent back, so the requester takes
                    // it from its stored request.
                    responseCommandId = 5;
                    responseParameters.put (5, new Integer (totalSize[0]));
                    responseParameters.put (9, data[0]);
                    responseParameters.put (8, new Boolean (isLastChunk[0]));
                }
            }
            break;

            case 7:
            {
                if (m_logger.isDebugEnabled ())
                    m_logger.debug ("Processing download cancel for object '" + objectIdentifier + "'");

                // Invoke the data providers on the "release data provider resources" method until one responds
                // appropriately

                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                int dataProviderCount = m_dataProviders.size ();
                Z7DataTransferDataProvider dataProvider;

                // Providers are asked to release what they hold for the object, stopping at the
                // first one that does not answer Z7_S_NOTHING_TO_DO.
                for (int i = 0; i < dataProviderCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);

                    result = dataProvider.releaseProviderResources (objectIdentifier);
                }

                if ( Z7Result.Z7_FAILED (result) )
                {
                    // An internal error has occured in the data provider

                    m_logger.warn ("Failed to release provider resources for object '" +
                                   objectIdentifier + "', error " + result);

                    // Failure replies to a cancel use command 9, both for a provider failure and
                    // when no provider took the object.
                    responseCommandId = 9;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data provider available

                    m_logger.warn ("No provider available for object '" + objectIdentifier + "'");

                    responseCommandId = 9;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data provider not available") );
                }
                else
                {
                    // Cancel success reply 8 carries only the content id.
                    responseCommandId = 8;
                }
            }
            break;

            case 10:
            {
                // The announced total size is read from key 5 (-1 if missing) and the metadata
                // from key 3, the same keys a successful info reply uses.
                int totalSize = parameters.getInt (5, -1);
                Object metadata = parameters.get (3);

                if (m_logger.isDebugEnabled ())
                {
                    m_logger.debug ("Processing upload info for object '" + objectIdentifier +
                                    "', total size " + totalSize);
                }

                // Invoke the data receivers on the set object info method until one responds appropriately

                boolean[] receptionCompleted = {false};
                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                // Receivers are asked in list order, and the first answer other than
                // Z7_S_NOTHING_TO_DO ends the loop and decides the reply.
                int dataReceiverCount = m_dataReceivers.size ();
                Z7DataTransferDataReceiver dataReceiver;

                for (int i = 0; i < dataReceiverCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);

                    result = dataReceiver.setObjectInfo (objectIdentifier, totalSize, metadata, receptionCompleted);
                }

                if ( Z7Result.Z7_FAILED (result) )
                {
                    // An internal error has occured in the data receiver

                    m_logger.warn ("Failed to set object info for object '" + objectIdentifier +
                                   "', error " + result);

                    responseCommandId = 12;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data receiver available

                    m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");

                    responseCommandId = 12;

                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data receiver not available") );
                }
                else
                {
                    responseCommandId = 11;
                    // Key 10 reports whether the answering receiver set receptionCompleted, so the
                    // sender knows if the object counts as fully received.
                    responseParameters.put (10, new Boolean (receptionCompleted[0]));
                }
            }
            break;

            case 13:
            {
                int offset = parameters.getInt (6, -1);
                // Offset, bytes, total size and last-chunk flag are read from keys 6, 9, 5 and 8,
                // the same keys a chunk download reply uses.
                byte[] data = parameters.getBytes (9);
                int totalSize = parameters.getInt (5, -1);
                boolean isLastChunk = parameters.getBoolean (8, false);

                if (m_logger.isDebugEnabled ())
                {
                    m_logger.debug ("Processing upload chunk for object '" + objectIdentifier +
                                    "', offset " + offset + ", size " + data.length + ", total size " + totalSize +
                                    ", last chunk " + isLastChunk);
                }

                // Invoke the data receivers on the set data method until one responds appropriately

                boolean[] receptionCompleted = {false};
                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                int dataReceiverCount = m_dataReceivers.size ();
                Z7DataTransferDataReceiver dataReceiver;

                // The receivers chain for chunks works the same as for object info: the first
                // answer other than Z7_S_NOTHING_TO_DO decides.
                for (int i = 0; i < dataReceiverCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);

                    result = dataReceiver.setObjectData (objectIdentifier, offset, data, totalSize, isLastChunk, receptionCompleted);
                }

                if ( Z7Result.Z7_FAILED (result) )
                {
                    // An internal error has occured in the data receiver

                    m_logger.warn ("Failed to set object data for object '" + objectIdentifier +
                                   "', offset " + offset + ", size " + data.length + ", total size " + totalSize +
                                   ", error " + result);

                    responseCommandId = 15;
                    // As on the download side, Z7_E_FILE_TOO_LARGE gets its own error code and
                    // message, and other failures become internal errors.
                    if (result.equals (Z7Result.Z7_E_FILE_TOO_LARGE))
                        responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG, result,
                                "File size is too big."));
                    else
                        responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data receiver available

                    m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");

                    responseCommandId = 15;

                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data receiver not available") );
                }
                else
                {
                    responseCommandId = 14;
                    // Success reply 14 carries the receiver's completion flag under key 10, as the
                    // info reply 11 does.
                    responseParameters.put (10, new Boolean (receptionCompleted[0]));
                }
            }
            break;

            case 16:
            {
                if (m_logger.isDebugEnabled ())
                    m_logger.debug ("Processing upload cancel for object '" + objectIdentifier + "'");

                // Invoke the data receivers on the "release data receiver resources" method until one responds appropriately

                Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                int dataReceiverCount = m_dataReceivers.size ();
                Z7DataTransferDataReceiver dataReceiver;

                for (int i = 0; i < dataReceiverCount && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
                {
                    dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);

                    // Receivers are asked to release what they hold for the object, stopping at
                    // the first answer other than Z7_S_NOTHING_TO_DO.
                    result = dataReceiver.releaseReceiverResources (objectIdentifier);
                }

                if ( Z7Result.Z7_FAILED (result) )
                {
                    // An internal error has occured in the data receiver

                    m_logger.warn ("Failed to release receiver resources for object '" +
                                   objectIdentifier + "', error " + result);

                    responseCommandId = 18;
                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                }
                else if ( result.equals (Z7Result.Z7_S_NOTHING_TO_DO) )
                {
                    // No data receiver available

                    m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");

                    responseCommandId = 18;

                    responseParameters.put (4, new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result,
                                                                      "Data receiver not available") );
                }
                else
                {
                    // Upload cancel success reply 17 carries only the content id.
                    responseCommandId = 17;
                }
            }
            break;

            default:
                // An unknown command gets no reply sent at all; only the caller of processRequest
                // sees Z7_E_INVALID_PARAMETER.
                m_logger.warn ("Received request with invalid command id " + commandId);

                return Z7Result.Z7_E_INVALID_PARAMETER;
        }

        if ( 0 != responseCommandId )
        {
            // The reply goes back to the request's source address from the local instance id the
            // request arrived on, with the request's token passed back to the transport.
            return m_transport.sendResponse (localInstanceId, sourceAddress, (short) 254, responseCommandId,
                                             responseParameters, token);
        }
        else
            return Z7Result.Z7_E_INVALID_PARAMETER;
    }

    /**
     * Processes the received response for a download request. Keeps track of the pending requests list and acts
     * appropriately.
     *
     * @param observer The observer registered for this download request.
     * @param commandId The command ID of the response.
     * @param parameters The response parameters.
     *
     * @return Z7Result.Z7_OK if the response was successfully processed, failure code otherwise.
     */
    protected Z7Result processDownloadResponse (Z7DataTransferDownloadObserver observer, short commandId, IntArrayMap parameters)
    {
        Z7Result result = Z7Result.Z7_OK;
        // The entry is removed before the command id is checked, so it is gone even for an
        // unrecognised reply, and a second reply for the same observer finds nothing and is
        // rejected.
        RequestInformation reqInfo = (RequestInformation) m_pendingRequests.remove (observer);

        if (reqInfo == null)
        {
            m_logger.warn ("Corresponding request not found for a received response");

            result = Z7Result.Z7_E_INVALID_PARAMETER;
        }
        else
        {
            IntArrayMap requestParameters = reqInfo.request;
            // The object identifier is taken from the stored request, because replies built by
            // processRequest do not carry it.
            Object objectIdentifier = requestParameters.get (2);

            switch (commandId)
            {
                case 2:
                {
                    int totalSize = parameters.getInt (5, -1);
                    Object metadata = (Object)parameters.get (3);

                    observer.infoDownloaded (objectIdentifier, totalSize, metadata);
                }
                break;

                case 3:
                {
                    // A failure reply carries its Z7Error under key 4, as built by processRequest.
                    Z7Error error = parameters.getError (4);

                    observer.infoDownloadFailed (objectIdentifier, error);
                }
                break;

                case 5:
                {
                    int totalSize = parameters.getInt (5, -1);
                    byte[] chunkData = parameters.getBytes (9);
                    boolean isLastChunk = parameters.getBoolean (8, false);
                    // The offset comes from the stored request because reply 5 carries none; for
                    // example a request for offset 4096 reports chunkDownloaded with offset 4096.
                    int offset = requestParameters.getInt (6, -1);

                    observer.chunkDownloaded (objectIdentifier, offset, chunkData, totalSize, isLastChunk);
                }
                break;

                case 6:
                {
                    Z7Error error = parameters.getError (4);
                    int offset = requestParameters.getInt (6, -1);
                    // The failure is reported with the offset and size that were requested, taken
                    // from keys 6 and 7 of the stored request.
                    int size = requestParameters.getInt (7, -1);

                    observer.chunkDownloadFailed (objectIdentifier, offset, size, error);
                }
                break;

                case 8:
                {
                    observer.downloadCanceled (objectIdentifier);
                }
                break;

                case 9:
                {
                    Z7Error error = parameters.getError (4);

                    observer.downloadCancelFailed (objectIdentifier, error);
                }
                break;

                default:
                    // The pending entry has already been removed, so the observer gets no callback
                    // for this request.
                    m_logger.warn ("Received response with invalid command id " + commandId);

                    result = Z7Result.Z7_E_INVALID_PARAMETER;
            }
        }

        return result;
    }

    /**
     * Processes the received response for an upload request.
     *
     * @param observer The observer registered for this upload request.
     * @param commandId The command ID of the response.
     * @param parameters The response parameters.
     *
     * @return Always Z7Result.Z7_OK.
     */
    protected Z7Result processUploadResponse (Z7DataTransferUploadObserver observer, short commandId, IntArrayMap parameters)
    {
        // Not implemented
        m_logger.warn ("Upload handling not implemented!");

        return Z7Result.Z7_OK;
    }

    //
    // Response handling
    //

    /**
     * Dispatches a received response to the download or upload handling, depending on the token type.
     */
    public Z7Result processResponse (Object token, short commandId, IntArrayMap parameters)
    {
        // The token's type decides the path: download observers are matched against
        // m_pendingRequests, upload observers go to processUploadResponse, and any other token,
        // including null, gives Z7_E_INVALID_PARAMETER.
        if (token instanceof Z7DataTransferDownloadObserver)
            return processDownloadResponse ((Z7DataTransferDownloadObserver) token, commandId, parameters);
        else if (token instanceof Z7DataTransferUploadObserver)
            return processUploadResponse ((Z7DataTransferUploadObserver) token, commandId, parameters);
        else
            return Z7Result.Z7_E_INVALID_PARAMETER;
    }
}
