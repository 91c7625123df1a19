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

/*
 * The internal implementation of the data transfer service for one content id
 */
public class Z7MultiDataTransferServiceImpl implements
		Z7TransportDeliveryObserver, Z7ContentSpecificService {

	// Get the current class' logger
	protected final Logger m_logger = Logger.getLogger(getClass());

	// Content id
	protected short m_contentId = 0;

	// Transport object
	protected Z7Transport m_transport = null;

	// Local instance id
	protected byte m_localInstanceId = 0;

	// Download observers
	protected List m_downloadObservers = null;

	// Upload observers
	protected List m_uploadObservers = null;

	// Data receivers
	protected List m_dataReceivers = null;

	// Data providers
	protected List m_dataProviders = null;

	// Pending transport requests (to get the original request when getting the
	// NACK code and in order to send the correct notifications to the observers)
	// <IntArrayMap (request parameters),Short (request command id)>
	protected Map m_pendingRequestCommandIds = null;

	// Constructor
	public Z7MultiDataTransferServiceImpl(short contentId,
			Z7Transport transport, byte localInstanceId) {
		// One instance serves a single content id. That id is written under key 1 of every request
		// and response this class builds, and the local instance id is passed to the transport
		// with every outgoing request.
		m_contentId = contentId;
		m_transport = transport;
		m_localInstanceId = localInstanceId;

		m_downloadObservers = new ArrayList();
		m_uploadObservers = new ArrayList();
		m_dataReceivers = new ArrayList();
		m_dataProviders = new ArrayList();
		// Holds each in-flight request's parameter map together with the command id sent with it.
		// The same map object is handed to the transport as the delivery token, so the response,
		// send-failure and timeout callbacks can look it up and pick the right observer method.
		m_pendingRequestCommandIds = new HashMap();
	}

	// Download object info
	public Z7Result downloadInfo(Object objectIdentifier,
			Z7TransportAddress peerAddress) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		// Parameter keys used throughout are 1 content id, 2 object identifier, 3 metadata, 5
		// total size, 6 offset, 7 size, 8 last-chunk flag and 9 data bytes. Responses add 4 for an
		// error and 10 for the completed flag, and incoming object identifier maps get 11 for the
		// sender address.
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier

		// Send transport request (command id 1: download info)
		short requestCommandId = 1;
		// The entry is registered before sendRequest so that a callback raised while the send is
		// still in progress already finds it.
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		// The map goes out as both payload and token. Keep them the same object here, because the
		// token is the lookup key into m_pendingRequestCommandIds.
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParameters, this, requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send download info request, error "
					+ result);
			// A request that never left gets no observer callback, since observers are notified
			// only from transport callbacks. The caller learns of the failure only from the
			// returned result, and the entry is dropped so nothing stale remains.
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}

	// Download object data
	public Z7Result downloadChunk(Object objectIdentifier,
			Z7TransportAddress peerAddress, int offset, int size) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier
		// Offset and size stay in the stored map as well, because the chunk ACK, NACK, failure and
		// timeout handlers read them back from the request, not from the response.
		requestParameters.put(6, new Integer(offset)); // (int) object offset
		requestParameters.put(7, new Integer(size)); // (int) object size (max. bytes)

		// Send transport request (command id 4: download chunk)
		short requestCommandId = 4;
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParameters, this, requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send download chunk request, error "
					+ result);
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}

	// Cancel download
	public Z7Result cancelDownload(Object objectIdentifier,
			Z7TransportAddress peerAddress) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier

		// Send transport request (command id 7: download cancel)
		short requestCommandId = 7;
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParameters, this, requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send download cancel request, error "
					+ result);
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}

	// Upload object info
	public Z7Result uploadInfo(Object objectIdentifier,
			Z7TransportAddress peerAddress, int totalSize, Object metadata) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier
		requestParameters.put(5, new Integer(totalSize)); // (int) total object size
		requestParameters.put(3, metadata);

		// Send transport request (command id 10: upload info)
		short requestCommandId = 10;
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParameters, this, requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send upload info request, error " + result);
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}

	// Upload object data
	public Z7Result uploadChunk(Object objectIdentifier,
			Z7TransportAddress peerAddress, int offset, byte[] data,
			int totalSize, boolean isLastChunk) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier
		requestParameters.put(6, new Integer(offset)); // (int) object offset
		requestParameters.put(5, new Integer(totalSize)); // (int) total object size
		requestParameters.put(8, new Boolean(isLastChunk)); // (boolean) last data chunk
		// Make a deep copy to save memory while waiting for the request ack
		IntArrayMap requestParametersToSend = requestParameters.deepClone();
		requestParametersToSend.put(9, data); // (byte[]) object data
		// Key 7 is added after cloning, so it exists only in the local map. It records the length
		// of the data sent, e.g. a 4096-byte chunk records 4096, and observers receive it as size
		// on ACK, NACK, failure or timeout. It is set before the map is registered below, so the
		// stored key does not change after registration.
		requestParameters.put(7, new Integer(data.length)); // (int) object size (data bytes)

		// Send transport request (command id 13: upload chunk)
		short requestCommandId = 13;
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		// Sends the copy that holds the data, but registers the data-free original and passes it
		// as the token.
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParametersToSend, this,
				requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send upload chunk request, error " + result);
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}

	// Cancel upload
	public Z7Result cancelUpload(Object objectIdentifier,
			Z7TransportAddress peerAddress) {
		// Prepare request parameters
		IntArrayMap requestParameters = new IntArrayMap();
		requestParameters.put(1, new Short(m_contentId)); // (short) destination
		requestParameters.put(2, objectIdentifier); // (object) object identifier

		// Send transport request (command id 16: upload cancel)
		short requestCommandId = 16;
		m_pendingRequestCommandIds.put(requestParameters, new Short(
				requestCommandId));
		Z7Result result = m_transport.sendRequest(m_localInstanceId,
				peerAddress, (short) 254,
				requestCommandId, requestParameters, this, requestParameters);
		if (Z7Result.Z7_FAILED(result)) {
			m_logger.warn("Failed to send upload cancel request, error "
					+ result);
			m_pendingRequestCommandIds.remove(requestParameters);
		}

		return result;
	}
	
    /*
     * Add download observer
     */
	public void addDownloadObserver(Z7DataTransferDownloadObserver downloadObserver) {
		// Observers are notified in the order they were added. An observer added twice is notified
		// twice, and remove drops only its first occurrence.
		m_downloadObservers.add(downloadObserver);
	}
    
    /*
     * Remove download observer
     */
	public void removeDownloadObserver(Z7DataTransferDownloadObserver downloadObserver) {
		m_downloadObservers.remove(downloadObserver);
	}
	
	/**
	 * Clears only download and upload observers; data receivers and data providers stay
	 * registered.
	 */
	public void removeObservers() {
        m_uploadObservers.clear();
        m_downloadObservers.clear();
    }
    
    /*
     * Add upload observer
     */
	public void addUploadObserver(Z7DataTransferUploadObserver uploadObserver) {
		m_uploadObservers.add(uploadObserver);
	}
    
    /*
     * Remove upload observer
     */
	public void removeUploadObserver(Z7DataTransferUploadObserver uploadObserver) {
		m_uploadObservers.remove(uploadObserver);
	}
    
    /*
     * Add data receiver
     */
	public void addDataReceiver(Z7DataTransferDataReceiver dataReceiver) {
		// Receivers are asked in the order they were added. The first one that returns anything
		// other than Z7_S_NOTHING_TO_DO handles the object, and later ones are not asked.
		m_dataReceivers.add(dataReceiver);
	}
	
    
    /*
     * Remove data receiver
     */
	public void removeDataReceiver(Z7DataTransferDataReceiver dataReceiver) {
		m_dataReceivers.remove(dataReceiver);
	}
	
    /*
     * Add data provider
     */
	public void addDataProvider(Z7DataTransferDataProvider dataProvider) {
		// Providers are asked in the order they were added. The first one that returns anything
		// other than Z7_S_NOTHING_TO_DO answers the request, and later ones are not asked.
		m_dataProviders.add(dataProvider);
	}
	
    
    /*
     * Remove data provider
     */
	public void removeDataProvider(Z7DataTransferDataProvider dataProvider) {
		m_dataProviders.remove(dataProvider);
	}
	
	// Transport request processing
	@Override
	public Z7Result processRequest(Z7TransportAddress sourceAddress, byte localInstanceId, 
                                   Object token, short commandId, IntArrayMap requestParameters
                                   ) {
		// Extract parameters
		Object objectIdentifier = requestParameters.get(2);
		
		// Memorize the source address of the sender in the object identifier map
		if (objectIdentifier instanceof IntArrayMap)
		{
			IntArrayMap objectIdentifierMap = (IntArrayMap) objectIdentifier;
			// The sender's address is stored inside the object identifier map itself, so providers
			// and receivers that get only the identifier can still tell who asked. Identifiers
			// that are not maps are passed on unchanged.
			objectIdentifierMap.put(11, sourceAddress);
		}
		
		// Prepare response parameters
		IntArrayMap responseParameters = new IntArrayMap();
		// Every response carries the content id under key 1, whether it is an ACK or a NACK.
		responseParameters.put(1, new Short(m_contentId)); // (short) destination

		// Process the request based on the command id
		short responseCommandId;
		Z7Result result;
		// A request with command id n is answered with n + 1 on success and n + 2 on failure. For
		// example, download chunk 4 is answered with 5 or 6, and upload cancel 16 with 17 or 18.
		// An unknown command id is logged and returns Z7_E_INVALID_PARAMETER without sending any
		// response.
		switch (commandId) {
		case 1: {
			// Object info download, notify the provider
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing download info for object '"
						+ objectIdentifier + "'");

			// Notify each provider (since we don't know beforehand who provides info for this object and
			// who not)
			int[] totalSize = { -1 };
			// One-element arrays serve as out-parameters for the provider. If the accepting
			// provider leaves them untouched, the ACK carries total size -1 and null metadata.
			Object[] metadata = new Object[1];
			metadata[0] = null;
			// The loop stops at the first result other than Z7_S_NOTHING_TO_DO, success or failure
			// alike. With no providers, or when all decline, the sender gets a NACK. The holders
			// are shared by every provider tried, so anything a declining provider wrote stays in
			// them for the next.
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataProviders.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders
						.get(i);
				result = dataProvider.getObjectInfo(objectIdentifier,
						totalSize, metadata);
			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to get object info for object '"
						+ objectIdentifier + "', error " + result);

				// Send response
				responseParameters.put(4, new Z7Error(
						Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
				responseCommandId = 3;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No provider available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data receiver not available"));
				responseCommandId = 3;
			} else {
				// Send response
				responseParameters.put(5,
						new Integer(totalSize[0])); // (int) total size
				responseParameters.put(3, metadata[0]); // (Object) metadata
				responseCommandId = 2;
			}
			break;
		}

		case 4: {
			// Object data download, notify the provider
			int offset = requestParameters.getInt(6, -1);
			int size = requestParameters.getInt(7, -1);
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing download chunk for object '"
						+ objectIdentifier + "', offset " + offset + ", size "
						+ size);

			// Notify each provider (since we don't know beforehand who provides
			// info for this object and who not)
			byte[][] data = { null };
			// If the accepting provider does not fill them, the ACK carries null data, total size
			// -1 and last chunk false.
			int[] totalSize = { -1 };
			boolean[] lastChunk = { false };
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataProviders.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders
						.get(i);
				result = dataProvider.getObjectData(objectIdentifier, offset,
						size, data, totalSize, lastChunk);
				if (data[0] != null && m_logger.isDebugEnabled()) {
					m_logger.debug("Got " + data[0].length
							+ " bytes of data from data provider");
				}
			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to get object data for object '"
						+ objectIdentifier + "', offset " + offset + ", size "
						+ size + ", total size " + totalSize[0] + ", error "
						+ result);

				// Send response
				if (result.equals(Z7Result.Z7_E_FILE_TOO_LARGE)) {
					// Raise the error to denote that the object is too big to be downloaded
                    responseParameters
                            .put(
                                    4,
                                    new Z7Error(Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG,
                                    		result, "File size is too big."));
                } else {
                	// Every failure other than Z7_E_FILE_TOO_LARGE is reported as an internal
                	// error that carries the provider's result.
                	responseParameters
                    .put(
                            4,
                            new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
                                    result));
                }
                responseCommandId = 6;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No provider available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data receiver not available"));
				responseCommandId = 6;
			} else {
				// Send response
				responseParameters.put(5,
						new Integer(totalSize[0])); // (int) total size
				responseParameters.put(9,
						data[0]); // (byte[]) object data
				responseParameters.put(8,
						new Boolean(lastChunk[0])); // (boolean) last chunk
				responseCommandId = 5;
			}
			break;
		}

		case 7: {
			// Object download canceling, notify the provider
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing download cancel for object '"
						+ objectIdentifier + "'");

			// Notify each provider (since we don't know beforehand who provides
			// info for this object and who not)
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataProviders.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders
						.get(i);
				result = dataProvider.releaseProviderResources(objectIdentifier);
			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to release provider resources for object '"
						+ objectIdentifier + "', error " + result);

				// Send response
				responseParameters.put(4, new Z7Error(
						Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
				responseCommandId = 9;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No provider available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data provider not available"));
				responseCommandId = 9;
			} else {
				// Send response
				responseCommandId = 8;
			}
			break;
		}

		case 10: {
			// Object info upload, notify the receiver
			int totalSize = requestParameters.getInt(5, -1); // (int) total size
			// Metadata is handed to the receivers exactly as received; total size is -1 when key 5
			// is missing.
			Object metadata = requestParameters.get(3);
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing upload info for object '"
						+ objectIdentifier + "', total size " + totalSize);

			// Notify each receiver (since we don't know beforehand who wants this object and who not)
			boolean[] completed = new boolean[1];
			// Stays false unless the accepting receiver sets it, and is sent back under key 10
			// only in the ACK.
			completed[0] = false;
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataReceivers.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers
						.get(i);
				result = dataReceiver.setObjectInfo(objectIdentifier,
						totalSize, metadata, completed);
			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to set object info for object '"
						+ objectIdentifier + "', error " + result);

				// Send response
				responseParameters.put(4, new Z7Error(
						Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
				responseCommandId = 12;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No receiver available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data receiver not available"));
				responseCommandId = 12;
			} else {
				// Send response
				responseCommandId = 11;
				responseParameters.put(10,
						new Boolean(completed[0])); // (boolean) reception
													// completed
			}
			break;
		}

		case 13: {
			// Object data upload, notify the receiver
			int offset = requestParameters.getInt(6, -1);
			byte[] data = requestParameters.getBytes(9);
			int totalSize = requestParameters.getInt(5, -1); // (int) total size
			// A missing key 8 counts as not the last chunk.
			boolean lastChunk = requestParameters.getBoolean(8, false);
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing upload chunk for object '"
						+ objectIdentifier + "', offset " + offset + ", size "
						+ data.length + ", total size " + totalSize
						+ ", last chunk " + lastChunk);

			// Notify each receiver (since we don't know beforehand who wants
			// this object and who not)
			boolean[] completed = new boolean[1];
			completed[0] = false;
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataReceivers.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers
						.get(i);
				result = dataReceiver.setObjectData(objectIdentifier, offset,
						data, totalSize, lastChunk, completed);
			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to set object data for object '"
						+ objectIdentifier + "', offset " + offset + ", size "
						+ data.length + ", total size " + totalSize
						+ ", error " + result);

				// Send response
				if (result.equals(Z7Result.Z7_E_FILE_TOO_LARGE)) {
					// Raise the error to denote that the object is too big
                    responseParameters
                            .put(
                                    4,
                                    new Z7Error(Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG,
                                    		result, "File size is too big."));
                } else {
                	// Every failure other than Z7_E_FILE_TOO_LARGE is reported as an internal
                	// error that carries the receiver's result.
                	responseParameters
                    .put(
                            4,
                            new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
                                    result));
                }
                responseCommandId = 15;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No receiver available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data receiver not available"));
				responseCommandId = 15;
			} else {
				// Send response
				responseCommandId = 14;
				responseParameters.put(10,
						new Boolean(completed[0])); // (boolean) reception
													// completed
			}
			break;
		}

		case 16: {
			// Object upload canceling, notify the receiver
			if (m_logger.isDebugEnabled())
				m_logger.debug("Processing upload cancel for object '"
						+ objectIdentifier + "'");

			// Notify each receiver (since we don't know beforehand who wants
			// this object and who not)
			result = Z7Result.Z7_S_NOTHING_TO_DO;
			for (int i = 0, count = m_dataReceivers.size(); i < count
					&& result.equals(Z7Result.Z7_S_NOTHING_TO_DO); i++) {
				Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers
						.get(i);
				result = dataReceiver.releaseReceiverResources(objectIdentifier);

			}

			if (Z7Result.Z7_FAILED(result)) {
				m_logger.warn("Failed to release receiver resources for object '"
						+ objectIdentifier + "', error " + result);

				// Send response
				responseParameters.put(4, new Z7Error(
						Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
				responseCommandId = 18;
			} else if (result.equals(Z7Result.Z7_S_NOTHING_TO_DO)) {
				m_logger.warn("No receiver available for object '"
						+ objectIdentifier + "'");

				// Send response
				responseParameters
						.put(
								4,
								new Z7Error(
										Z7ErrorCode.Z7_ERR_INTERNAL_ERROR,
										result,
										"Data receiver not available"));
				responseCommandId = 18;
			} else {
				// Send response
				responseCommandId = 17;
			}
			break;
		}

		default:
			m_logger.warn("Received request with invalid command id "
					+ commandId);
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}

		// Send response (if command id was valid)
        if (responseCommandId == 0) {
            return Z7Result.Z7_E_INVALID_PARAMETER;
        }
		// Replies through the instance id supplied with this incoming request, not
		// m_localInstanceId, and hands back the token received with the request.
		result = m_transport.sendResponse(localInstanceId, sourceAddress,
                (short) 254, responseCommandId, responseParameters,
				token);
		return result;
	}

	// Transport response processing
	@Override
	public Z7Result processResponse(
                              Object token,
                              short commandId,
                              IntArrayMap responseParameters
                              ) {
		// Prepare response identifier and request parameters
		short requestCommandId; 
		Object objectIdentifier;
		IntArrayMap requestParameters;
		// The send methods above pass only IntArrayMap tokens. Anything else is rejected before
		// the pending map is touched.
		if (!(token instanceof IntArrayMap)) {
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}
		requestParameters = (IntArrayMap) token;
		// Uses remove, not get, so each request is settled once. After a response, a later failure
		// or timeout for the same token finds nothing and is ignored, and a response after a
		// failure or timeout is rejected as unknown.
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds
				.remove(requestParameters);
		if (requestCommandIdShort == null) {
			m_logger
					.warn("Corresponding request not found for a received response");
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}
		requestCommandId = requestCommandIdShort.shortValue();
		// The object identifier comes from the stored request, because responses built by
		// processRequest carry no key 2.
		objectIdentifier = requestParameters.get(2);

		// Extract data
		Z7Error error;
		int offset;
		int size;
		int totalSize;
		boolean completed;
		Object metadata;
		byte[] data;
		boolean lastChunk;

		// Notify the observers
		int i, count;
		// Dispatch is on the response command id. ACKs and NACKs reach every observer of the
		// matching direction. An unknown id returns Z7_E_INVALID_PARAMETER after the pending entry
		// has already been removed.
		switch (commandId) {
		case 3: // download info NACK
			// Extract data
			error = responseParameters.getError(4);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.infoDownloadFailed(objectIdentifier, error);
			}
			break;

		case 6: // download chunk NACK
			// Extract data
			error = responseParameters.getError(4);
			// Offset and size are read from the request, since a NACK carries neither.
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.chunkDownloadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 2: // download info ACK
			// Extract data
			totalSize = responseParameters.getInt(5, -1);
			metadata = responseParameters.get(3);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.infoDownloaded(objectIdentifier, totalSize,
						metadata);
			}
			break;

		case 5: // download chunk ACK
			// Extract data
			totalSize = responseParameters.getInt(5, -1);
			data = responseParameters.getBytes(9);
			lastChunk = responseParameters.getBoolean(8, false);
			// Total size, data and the last-chunk flag come from the response, while the offset
			// comes from the request that asked for this chunk.
			offset = requestParameters.getInt(6, -1);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.chunkDownloaded(objectIdentifier, offset,
						data, totalSize, lastChunk);
			}
			break;

		case 9: // download cancel NACK
			// Extract data
			error = responseParameters.getError(4);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.downloadCancelFailed(objectIdentifier, error);
			}
			break;

		case 8: // download cancel ACK
			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.downloadCanceled(objectIdentifier);
			}
			break;

		case 12: // upload info NACK
			// Extract data
			error = responseParameters.getError(4);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.infoUploadFailed(objectIdentifier, error);
			}
			break;

		case 15: // upload chunk NACK
			// Extract data
			error = responseParameters.getError(4);
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.chunkUploadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 11: // upload info ACK
			// Extract data
			completed = responseParameters.getBoolean(10, false);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.infoUploaded(objectIdentifier, completed);
			}
			break;

		case 14: // upload chunk ACK
			// Extract data
			offset = requestParameters.getInt(6, -1);
			// Size is key 7 recorded at send time, i.e. the length of the data in that chunk.
			size = requestParameters.getInt(7, -1);
			completed = responseParameters.getBoolean(10, false);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.chunkUploaded(objectIdentifier, offset, size,
						completed);
			}			
			break;

		case 18: // upload cancel NACK
			// Extract data
			error = responseParameters.getError(4);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.uploadCancelFailed(objectIdentifier, error);
			}
			break;

		case 17: // upload cancel ACK
			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.uploadCanceled(objectIdentifier);
			}
			break;

		default:
			m_logger.warn("Received response with invalid command id "
					+ commandId);
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}

		// Return success
		return Z7Result.Z7_OK;
	}

	// Transport delivery observer methods
	@Override
	public void sendSucceeded(Z7TransportAddress source, Object token) {
		// Nothing to do on successful send
	}

	/**
	 * Runs when the transport could not deliver a request. The pending entry is removed and the
	 * observers get the failure callback that matches the request, e.g. a failed download chunk
	 * request yields chunkDownloadFailed with its offset and size.
	 */
	@Override
	public void sendFailed(Z7TransportAddress source, Object token,
			byte reasonCode) {
		// Prepare response identifier and request parameters
		short requestCommandId;
		Object objectIdentifier;
		IntArrayMap requestParameters;
		if (!(token instanceof IntArrayMap)) {
			return;
		}
		requestParameters = (IntArrayMap) token;
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds
				.remove(requestParameters);
		if (requestCommandIdShort == null) {
			return;
		}
		requestCommandId = requestCommandIdShort.shortValue();
		objectIdentifier = requestParameters.get(2);

		// Extract data
		int offset;
		int size;
		// The transport reason code is wrapped as a send-failed error, and that one error object
		// is passed to every observer.
		Z7Error error = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_FAILED, Z7Result
				.Z7_MAKE_TRANSPORT_NACK_ERROR(reasonCode));

		// Notify the observers
		int i, count;
		// Dispatch is on the stored request command id, since no response exists. The send methods
		// above register only these six ids.
		switch (requestCommandId) {
		case 1: // download info request
			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.infoDownloadFailed(objectIdentifier, error);
			}
			break;

		case 4: // download chunk request
			// Extract data
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.chunkDownloadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 7: // download cancel request
			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.downloadCancelFailed(objectIdentifier, error);
			}
			break;

		case 10: // upload info request
			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.infoUploadFailed(objectIdentifier, error);
			}
			break;

		case 13: // upload chunk request
			// Extract data
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.chunkUploadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 16: // upload cancel request
			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.uploadCancelFailed(objectIdentifier, error);
			}
			break;
		}
	}

	/**
	 * Same flow as sendFailed, but the error is always Z7_ERR_SEND_TIMEDOUT with
	 * Z7_E_PACKET_TIMED_OUT. A response that arrives after the timeout is rejected, because its
	 * entry is already gone.
	 */
	@Override
	public void sendTimedOut(Z7TransportAddress source, Object token) {
		// Prepare response identifier and request parameters
		short requestCommandId;
		Object objectIdentifier;
		IntArrayMap requestParameters;
		if (!(token instanceof IntArrayMap)) {
			return;
		}
		requestParameters = (IntArrayMap) token;
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds
				.remove(requestParameters);
		if (requestCommandIdShort == null) {
			return;
		}
		requestCommandId = requestCommandIdShort.shortValue();
		objectIdentifier = requestParameters.get(2);

		// Extract data
		int offset;
		int size;
		Z7Error error = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT,
				Z7Result.Z7_E_PACKET_TIMED_OUT);

		// Notify the observers
		int i, count;
		switch (requestCommandId) {
		case 1: // download info request
			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.infoDownloadFailed(objectIdentifier, error);
			}
			break;

		case 4: // download chunk request
			// Extract data
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.chunkDownloadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 7: // download cancel request
			// Notify observers
			for (i = 0, count = m_downloadObservers.size(); i < count; i++) {
				Z7DataTransferDownloadObserver downloadObserver = (Z7DataTransferDownloadObserver) m_downloadObservers
						.get(i);
				downloadObserver.downloadCancelFailed(objectIdentifier, error);
			}
			break;

		case 10: // upload info request
			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.infoUploadFailed(objectIdentifier, error);
			}
			break;

		case 13: // upload chunk request
			// Extract data
			offset = requestParameters.getInt(6, -1);
			size = requestParameters.getInt(7, -1);

			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.chunkUploadFailed(objectIdentifier, offset,
						size, error);
			}
			break;

		case 16: // upload cancel request
			// Notify observers
			for (i = 0, count = m_uploadObservers.size(); i < count; i++) {
				Z7DataTransferUploadObserver uploadObserver = (Z7DataTransferUploadObserver) m_uploadObservers
						.get(i);
				uploadObserver.uploadCancelFailed(objectIdentifier, error);
			}
			break;
		}
	}

    public byte getLocalInstanceId() {
        return m_localInstanceId;
    }

    /**
     * Affects only requests sent afterwards. Responses sent from processRequest use the instance
     * id supplied with each incoming request.
     */
    public void setLocalInstanceId(byte instanceId) {
        m_localInstanceId = instanceId;
    }
}
