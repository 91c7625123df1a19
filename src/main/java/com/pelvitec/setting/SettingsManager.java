package com.pelvitec.setting;

import app.logging.TagLogger;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as an adapter between the S+ settings core and the network
 */
public class SettingsManager implements StreamHandler, ResponseListener {
	
	/** Logging facility */
	protected final TagLogger logger = TagLogger.forClass(getClass());
	
	/** Number of times we have sent the current message */
	private int retryCount;
	
	/** Network transport */
	private FilterTransport transport = null;
	
	/** Service state manager */
	private ServiceSetupHandler stateManager = null;
	
	/** Settings request message enqueued to be sent the next chance we get */
	protected SettingBuffer currentMessage = null;
	
	/** Whether a sent request is still waiting for an answer */
	private boolean awaitingResponse = false;

	/** Time to wait before issuing another retry */
	private int retryDelay = 2000;
	
	/** Outgoing request messages waiting to be sent or answered */
	private List pendingMessages = null;
	
	/** Incoming request and response messages */
	private List incomingMessages = null;
	
	/** Root of the settings tree, all services are under this */
	private SettingChain settingsTree = null;
	
	/** Table of known child services */
	private HashMap childNodes = null;
	
	/** Lock to guard services table */
	private Object childLock = new Object();
	
	/** Local device address */
	private byte deviceAddress;
	
	/** Peer address */
	private TransportAddress peer;

	/**
	 * Creates the manager
	 * 
	 * @param deviceAddress
	 *            local device address
	 * @param peer
	 *            peer address 
	 */
	public SettingsManager(byte deviceAddress, TransportAddress peer) {
		this.deviceAddress = deviceAddress;
		this.peer = peer;

		pendingMessages = new ArrayList();
		incomingMessages = new ArrayList();

		childNodes = new HashMap();
		settingsTree = new SettingChain((short)0);
	}

	/**
	 * Initializer
	 * 
	 * @param name
	 *            service name
	 * @param transport
	 *            network transport
	 */
	public Result start(String name, FilterTransport transport) {	
		this.transport = transport;

		// Attach this manager to the root of the tree
		settingsTree.setStore(this);
		// The root is attached here rather than in the constructor, so the hook runs with the
		// transport already set.
		onChildAttached((short)0, settingsTree);
		
		return Result.SUCCESS;
	}

	/**
	 * Sets a new state manager
	 * 
	 * @param stateManager
	 *            new state manager
	 */
	public void setStateManager(ServiceSetupHandler stateManager) {
		this.stateManager = stateManager;
	}

	/**
	 * Flushes any local service states to the core
	 * 
	 * @return result reported by the state manager
	 */
	public Result flushServices() {
		// Make sure we have a buffer to flush
		if (currentMessage == null) currentMessage = new SettingBuffer();

		// Flush the states
		List residentServices = currentMessage.getServices();
		// The state manager must have been set through setStateManager before this is called.
		return stateManager.collectServiceStates(residentServices);
	}

	/**
	 * Retrieves the state for the service indicated by serviceId
	 * 
	 * @param serviceId
	 *            service identifier
	 * 
	 * @return current service state
	 */
	public byte getServiceState(short serviceId) {
		return stateManager.getServiceState(serviceId);
	}

	/**
	 * Traverses the root of the settings tree and adds every local value and
	 * limit of service 0 to the current settings request message, creating
	 * the message when needed.
	 * 
	 * @return <em>SUCCESS</em>
	 */
	public Result sendPendingValues() {
		if (currentMessage == null)
			currentMessage = new SettingBuffer();

		SettingHandler settingHandler = null;
		Object[] settings = null;
		Setting value = null;
		int count = 0;

		count = settingsTree.handlers.size();
		while (count-- > 0) {
			settingHandler = (SettingHandler) settingsTree.handlers.get(count);
			settings = settingHandler.values();

			for (int i = 0; i < settings.length; i++) {
				value = (Setting) settings[i];
				// Only settings of content type 0 belong to the root. Settings of other services
				// are sent when their service is opened.
				if (value.getContentType() != 0) {
					continue;
				}

				Object values[] = new Object[1];
				short flags[] = {0};
				values[0] = findLocalValue(value, flags);
				// A value still queued is preferred over asking the handler. A queued entry whose
				// value is null counts as none found.
				if (values[0] != null || Result.isSuccess(settingHandler.applyAllFlags(value, values, flags))) {
					currentMessage.addValue(value, values[0], flags[0]);
				}
				
				Object[] lowLimits = new Object[1];
				Object[] highLimits = new Object[1];
				if (Result.isSuccess(settingHandler.applyAll(value, lowLimits, highLimits))) {
					currentMessage.addLimits(value, lowLimits[0], highLimits[0]);
				}
			}
		}

		return Result.SUCCESS;
	}

	/**
	 * Records a service state change in the current settings request message.
	 * When the service is being opened, all its local values and limits are
	 * added as well.
	 * 
	 * @param serviceId
	 *            service identifier
	 * @param level
	 *            requested service state
	 * 
	 * @return <em>SUCCESS</em>
	 */
	public Result requestServiceState(short serviceId, byte level) {
		
		if (currentMessage == null)
			currentMessage = new SettingBuffer();
		
		currentMessage.putServiceState(serviceId, level);
		
		byte serviceState = stateManager.getServiceState(serviceId);

		// When the service is being opened, attach its local values and limits
		if ((level == 1) && ((serviceState == 0) || (serviceState == -1) || (serviceState == 4))) {
			
			SettingHandler settingHandler = null;
			SettingChain settingSink = null;
			Object[] settings = null;
			Setting value = null;

			settingSink = (SettingChain) getChildNode(serviceId);
			int count = settingSink.handlers.size();
			while (count-- > 0) {
				settingHandler = (SettingHandler) settingSink.handlers.get(count);
				settings = settingHandler.values();

				for (int i = 0; i < settings.length; i++) {
					value = (Setting) settings[i];
					if (!(value.getContentType() == serviceId)) continue;

					// Prefer a value still pending in the queue, else ask the handler
					Object values[] = new Object[1];
					short flags[] = {0};
					values[0] = findLocalValue(value, flags);
					if ((values[0] != null) || Result.isSuccess(settingHandler.applyAllFlags(value, values, flags))) {
						currentMessage.addValue(value, values[0], flags[0]);
					}

					// Attach limits as well
					Object[] lowLimits = new Object[1];
					Object[] highLimits = new Object[1];
					if (Result.isSuccess(settingHandler.applyAll(value, lowLimits, highLimits))) {
						currentMessage.addLimits(value, lowLimits[0], highLimits[0]);
					}
				}
			}
		}

		return Result.SUCCESS;
	}
	
	/**
	 * Sends or queues the current message and clears it
	 * 
	 * @return result of sending or queueing, or <em>NOT_HANDLED</em> when
	 *         there is no current message
	 */
	public Result commit() {
		return takeCurrentMessage();
	}

	public Result takeCurrentMessage() {
		Result result = null;
		
		if (currentMessage == null) {
			result = Result.NOT_HANDLED;
		} else {
			// The current message is dropped even when sending or queueing fails. The caller gets
			// the failure result.
			result = sendOrQueue(currentMessage);
			currentMessage = null;
		}
		
		return result;
	}
	
	/**
	 * Returns the root of S+ shared tree
	 * 
	 * @return SettingSink representing the root of the tree
	 */
	public Object getLatestValue(int context, int property, boolean flush) {
		return settingsTree.getValue(context, property, flush);
	}

	public SettingSink getSettingsTree() {
		return settingsTree;
	}
	
	/**
	 * Retrieves a child node off the S+ settings tree
	 * 
	 * @param serviceId service ID of the requested node
	 * 
	 * @return child node, created on first use
	 */
	public SettingSink getChildNode(short serviceId) {
		SettingSink root = null;
		
		if (serviceId == 0) {
			root = getSettingsTree();
		} else {
			// The lock covers both lookup and creation, so each service id gets exactly one node.
			// The attach hook runs before the node is published in the table. Id 0 never enters
			// the table, because the root serves it.
			synchronized (childLock) {
				Short id = new Short(serviceId);
				root = (SettingChain) childNodes.get(id);
				
				if (root == null) {
					SettingChain chain = new SettingChain(serviceId);
					root = chain;
					chain.setStore(this);
					
					onChildAttached(serviceId, root);
					
					childNodes.put(id, root);	
				}
			}	
		}
		
		return root;
	}
	
	/**
	 * Sets peer address
	 * 
	 * @param peer new peers address
	 * @see TransportAddress
	 */
	public void setPeer(TransportAddress peer) {
		this.peer = peer;
	}

	// Implementation of the StreamHandler interface
	@Override
	public Result processInput(Object messageId, PacketHeader header, short packetId, short sourceService, InputStream stream) {
		// Incoming requests arrive through processOutput and responses through processSignal. This
		// path is not used.
		return Result.NOT_SUPPORTED;
	}

	@Override
	public Result processOutput(Object messageId, PacketHeader header, short packetId, short destinationService, InputStream stream) {
		// Deserialize the request and queue it for processing
		SettingBuffer buffer = new SettingBuffer();
		buffer.setMessageId(messageId);

		Result result = buffer.deserialize(stream);
		if (Result.isSuccess(result)) {
			if (logger.isFineEnabled()) {
				logger.fine("Settings request received, scheduling for later processing");
			}
			incomingMessages.add(buffer);
			// The message is handled at once, and the result of that processing is what the
			// transport sees.
			result = processIncoming();
		} else {
			logger.warning("Failed to deserialize settings request message, error: " + result);
		}
		
		return result;
	}

	@Override
	public Result processSignal(Object messageId, PacketHeader header, short packetId, short sourceService, InputStream stream) {
		// Any response signal resets the backoff to its initial 2000 ms, even one that then fails
		// to deserialize.
		retryDelay = 2000;

		SettingBuffer buffer = new SettingBuffer(true);
		buffer.setMessageId(messageId);

		Result result = buffer.deserialize(stream);
		if (Result.isSuccess(result)) {
			if (logger.isFineEnabled()) {
				logger.fine("Settings response received, scheduling for later processing");
			}
			incomingMessages.add(buffer);
			
			result = processIncoming();
		} else {
			logger.warning("Failed to deserialize settings response message, error: " + result);
			// An unreadable response still ends the wait. The head request was not removed, so
			// scheduleRetry resends it.
			awaitingResponse = false;
			scheduleRetry(0);
		}

		return result;
	}

	/**
	 * Success answer handler.  Nothing is done here; retries are driven by the
	 * other callbacks and by incoming settings responses.
	 */
	@Override
	public void onResponse(TransportAddress address, Object context) {
	}

	@Override
	public void onResponseWithCode(TransportAddress address, Object context, byte statusCode) {
		// Note that we have now received a response from the other end
		awaitingResponse = false;

		// Check if this is a fatal error condition
		if ((statusCode == 24) || (statusCode == 19) || (statusCode == 67) || (statusCode == 68) || (statusCode == 16) || (statusCode == 18) || (statusCode == 25) || (statusCode == 71) || (statusCode == 26)) {
			// These codes are not retried, so the rejected request leaves the queue
			for (int i = 0; i < pendingMessages.size(); i++) {
				if (pendingMessages.get(i) == context) {
					pendingMessages.remove(i);
					retryCount = 0;
					break;
				}
			}

			commitQueue();
			scheduleRetry(0);
		} else if (statusCode == 22) {
			// Queue a recovery copy of the head message right behind it
			SettingBuffer head = (SettingBuffer)pendingMessages.get(0);
			// The copy goes directly behind the head, so it is sent before any other queued
			// request once the head is dealt with. get(0) assumes the queue is not empty.
			pendingMessages.add(1, head.recoveryCopy());
			retryCount = 0;

			commitQueue();
			scheduleRetry(0);
		} else {
			// Retry after a longer pause, doubling it up to two minutes
			scheduleRetry(retryDelay);

			// The delay doubles after each such answer: 2000, 4000, 8000 … 64000, then it is
			// capped at 120000. The base retrySend ignores the delay and sends immediately, so
			// only overrides honor it.
			retryDelay = Math.min(retryDelay * 2, 120000);
		}
	}

	@Override
	public void onFailure(TransportAddress address, Object context) {
		// Handle potential network logjam by scheduling this for later processing
		awaitingResponse = false;
		scheduleRetry(0);
	}

	// Template methods provided for the subclasses
	protected Result processIncoming() {
		return drainIncomingQueue();
	}

	protected Result retrySend(int delay) {
		return sendNextRequest();
	}

	protected void onChildAttached(short serviceId, SettingSink sink) {}

	/** Applies a settings response; a subclass that takes responses its own way overrides it. */
	protected Result handleResponse(SettingBuffer buffer) {
		return applyResponse(buffer);
	}

	/** The settings node of a service, as the response hooks of subclasses reach it. */
	protected SettingSink getConfiguration(short serviceId) {
		return getChildNode(serviceId);
	}

	/** Service states and limits, as the response hooks of subclasses reach them. */
	protected final ServiceControl serviceManager = new ServiceControl();

	protected class ServiceControl {
		/** Passes a service's new state to the state manager. */
		public Result setServiceState(short serviceId, short state) {
			return stateManager.setServiceState(serviceId, state);
		}

		/** Applies each SettingLimits of the list through the handlers of its service. */
		public void setLimits(List limits) {
			for (int i = 0; i < limits.size(); i++) {
				SettingLimits limit = (SettingLimits) limits.get(i);
				SettingChain sink = (SettingChain) getChildNode(limit.getContentType());
				Result result = Result.NOT_HANDLED;
				int count = sink.handlers.size();
				while (count-- > 0 && result.equals(Result.NOT_HANDLED)) {
					SettingHandler handler = (SettingHandler) sink.handlers.get(count);
					result = handler.apply(limit, limit.getLowLimit(), limit.getHighLimit());
					if (result.equals(Result.SUCCESS)) {
						handler.reset();
					}
				}
			}
		}
	}

	protected Result scheduleRetry(int delay) {
		// Retry sending, if no other requests are being processed and there's something to send
		if ((awaitingResponse == false) && (pendingMessages.isEmpty() == false)) {
			return retrySend(delay);
		} else {
			return Result.NOT_HANDLED;    
		}
	}

	protected Result drainIncomingQueue() {
		// Process all the incoming requests and responses
		Result result = Result.SUCCESS;
		while (incomingMessages.isEmpty() == false) {
			SettingBuffer buffer = (SettingBuffer)incomingMessages.remove(0);
			// Only the result of the last message processed is returned.
			result = buffer.isResponse() ? handleResponse(buffer) : applyRequest(buffer);
		}
		
		return result;
	}

	public Result sendNextRequest() {
		// Process any unsent request
		Result result = Result.NOT_HANDLED;

		if (awaitingResponse == false) {
			// retryCount is reset only when a response removes the request or a status 22 queues a
			// recovery copy. The head message is therefore sent at most four times. After that,
			// this method returns NOT_HANDLED and the queue stays stalled.
			if (retryCount > 3) {
				logger.severe("We have tried " + retryCount + " times to send the message. Don't retry again.");
			} else {
				if (pendingMessages.isEmpty() == false) {
					SettingBuffer buffer = (SettingBuffer)pendingMessages.get(0);
					retryCount++;

					logOutgoingRequest(buffer);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					buffer.serialize(stream);

					byte[] data = stream.toByteArray();
					if (logger.isFineEnabled()) {
						logger.fine("Sending settings request " + buffer);
					}
					
					// The buffer itself is handed to the transport as context. Responses are
					// matched back to it by identity through their message id, at the confirmation
					// lookup and at the dequeue.
					result = transport.sendAsync(deviceAddress, peer, (short) 255, (short) 0, data, this, buffer);
					// The flag is raised only when the transport accepted the send. A rejected
					// send leaves the head queued and sendable on the next scheduleRetry.
					awaitingResponse = Result.isSuccess(result);
				}
			}
		}

		return result;
	}

	private Result applyResponse(SettingBuffer buffer) {
		if (logger.isFineEnabled()) {
			logger.fine("Processing settings response for request " + buffer.getMessageId());
		}

		Result result = Result.SUCCESS;

		// Check and store the service advertisements
		List services = buffer.getServices();
		if (services.isEmpty() == false) {
			logAdvertisement(services);
			stateManager.processServiceAdvertisement(services);
		}

		// Process the incoming service responses
		int total = buffer.serviceStateCount();
		for (int i = 0; i < total; i++) {
			ServiceState service = buffer.serviceStateAt((short)i);
			logger.fine("Processing response for service " + FilterTransport.describeService(service.getServiceId())  + " state change" + ", new state " + service.getState());

			result = stateManager.setServiceState(service.getServiceId(), service.getState());

			if (Result.isFailure(result)) {
				logger.warning("Request to set service " + FilterTransport.describeService(service.getServiceId()) + " to state" + service.getState() + " failed, error " + result);
			}
		}

		// Process the incoming limits
		HashSet handlers = new HashSet();
		logLimits(buffer);
		total = buffer.limitsCount();
		for (int i = 0; i < total; i++) {
			SettingLimits limits = buffer.limitsAt((short) i);
			SettingChain sink = (SettingChain) getChildNode(limits.getContentType());
			if (sink == null)
				continue;

			result = Result.NOT_HANDLED;
			int count = sink.handlers.size();
			// Handlers are tried from the end of the list until one returns something other than
			// NOT_HANDLED. Every handler tried is recorded so it gets exactly one reset after the
			// batch.
			while (count-- > 0 && result.equals(Result.NOT_HANDLED)) {
				SettingHandler handler = (SettingHandler) sink.handlers.get(count);
				result = handler.apply(limits, limits.getLowLimit(), limits.getHighLimit());
				handlers.add(handler);
			}
		}

		// Process the incoming write requests for settings
		logValues(buffer);
		total = buffer.valueCount();
		for (int i = 0; i < total; i++) {
			SettingValue setting = buffer.valueAt((short) i);

			// If this is a confirmation, then map the value back from the original request
			if (((setting.getFlags() & 0x20) == 0) &&
					((setting.getFlags() & 1) == 0) &&
					setting.getValue() == null) {
				SettingValue response = ((SettingBuffer)buffer.getMessageId()).findValue(setting);
				if (response != null) {
					setting = response;
					setting.setFlags((short) (setting.getFlags() | 0x20));
				}
			}

			// Find a handler for this setting
			SettingChain sink = (SettingChain) getChildNode(setting.getContentType());
			if (sink == null) continue;
			
			// Attempt to record the new value
			result = Result.NOT_HANDLED;
			int count = sink.handlers.size();
			while (count-- > 0 && result.equals(Result.NOT_HANDLED)) {
				SettingHandler handler = (SettingHandler) sink.handlers.get(count);
				result = handler.applyFlags(setting, setting.getValue(), setting.getFlags());
				handlers.add(handler);
				if (Result.isFailure(result)){
					// Conflicts reported for confirmed values are not logged
					if (!result.equals(Result.CONFLICT) || (setting.getFlags() & 0x20) == 0) {
						logger.severe("Failed to set response value '" + (((setting.getFlags() & 0x80) != 0) ? "<confidential>" : setting.getDisplayValue()) + "' for property " + setting.getProperty() + " in context " + setting.getContext() + " (service " + setting.getContentType() + "), error " + result);
					}
				}
			}
		}

		// Notify the handlers of a successful batch update
		Iterator it = handlers.iterator();
		while (it.hasNext()) {
			SettingHandler handler = (SettingHandler)it.next();
			// The set makes sure each handler is reset once, after all limits and values of the
			// message have been applied.
			handler.reset();
		}

		// Process the requested service states
		total = buffer.serviceStateCount();
		for (int i = 0; i < total; i++) {
			ServiceState state = buffer.serviceStateAt((short)i);

			logger.fine("Setting service " + state.getServiceId() + " to state " + state.getState());

			result = stateManager.ackServiceState(state.getServiceId(), state.getState()); 

			if (Result.isFailure(result)) {
				logger.warning("Failed to set service " + state.getServiceId() + " to state" + state.getState() + ", error " + result);
			}
		}

		// Now, dequeue the original request from the queue
		SettingBuffer current = (SettingBuffer)buffer.getMessageId();
		total = pendingMessages.size();
		for (int i = 0; i < total; i++) {
			// Identity comparison. Only the exact buffer sent is removed, and only its first
			// occurrence. retryCount is reset only when a match is found, so an answer to an
			// unknown request leaves the retry budget as it was.
			if (pendingMessages.get(i) == current) {
				pendingMessages.remove(i);
				retryCount = 0;
				break;
			}
		}

		// Notify the queue that prior requests may have been satisfied
		result = commitQueue();
		// The wait is cleared only after the answered request has been removed. Otherwise
		// retrySend would send the same head again instead of the next one.
		awaitingResponse = false;

		// After all the space has been freed, try to send whatever we have
		retrySend(0);

		return result;
	}

	private Result applyRequest(SettingBuffer buffer) {
		// Handle the incoming request
		if (logger.isFineEnabled()) {
			logger.fine("Processing settings request " + buffer.getMessageId());
		}
		
		// Prepare the response message
		Result result = Result.SUCCESS;
		SettingBuffer response = new SettingBuffer(true);
		response.setMessageId(buffer.getMessageId());

		// Process advertisement messages
		List advertisement = buffer.getServices();
		if (advertisement.isEmpty() == false) {
			if (logger.isFineEnabled())
				logger.fine("Service advertisement with " + advertisement.size() + " services received");

			for (int i = 0; i < advertisement.size(); i++) {
				ServiceState service = (ServiceState) advertisement.get(i);
				if (logger.isFineEnabled())
					logger.fine("    service " + service.getServiceId() + " found on peer in state " + service.getState());
			}

			// Update the local registry with services found on peer
			stateManager.processServiceAdvertisement(advertisement);

			// Transfer our advertisement back in the response
			List localServices = response.getServices();
			stateManager.collectServiceStates(localServices);
		}

		// Process request to register or open a service
		HashSet refreshQueue = new HashSet();
		int total = buffer.serviceStateCount();
		for (int i = 0; i < total; i++) {
			ServiceState state = buffer.serviceStateAt((short)i);
			if (logger.isFineEnabled())
				logger.fine("Processing request to set service " + state.getServiceId() + " to state " + state.getState());

			// Check if this conflicts with states still pending in the queue
			byte requestedState = state.getState();
			byte pendingState = lookupPendingState(state.getServiceId());
			// When the queue still holds an unsent or unanswered state for this service and it
			// differs from the peer's, merge the two by fixed precedence: 0 wins over everything,
			// then a requested 3 stays 3, a pending 3 turns the request into 2, then 2, then 4,
			// then 1. For example, pending 4 against requested 1 resolves to 4, and pending 3
			// against requested 1 resolves to 2. A -1 on either side means there is nothing to
			// merge.
			if ((pendingState != -1) && (requestedState != -1) && (pendingState != requestedState)) {
				if ((requestedState == 0) || (pendingState == 0)) {
					requestedState = 0;
				} else if (requestedState == 3) {
					requestedState = 3;        
				} else if (pendingState == 3) {
					requestedState = 2;
				} else if ((requestedState == 2) || (pendingState == 2)) {
					requestedState = 2;
				} else if ((requestedState == 4) || (pendingState == 4)) {
					requestedState = 4;
				} else if ((requestedState == 1) || (pendingState == 1)) {
					requestedState = 1;
				}

				logger.warning(
						"Conflicting state change pending for service " + state.getServiceId() + " to state: pending state "
						+ pendingState + ", requested state " + state.getState() + ", resolved state "
						+ requestedState);

				state.setLevel(requestedState);
			}

			// Check if the service is being opened -- if so, queue settings refresh.
			byte serviceState = stateManager.getServiceState(state.getServiceId());
			
			// Same opening test as requestServiceState: only a move to 1 from 4, 0 or -1 triggers
			// the full value dump after the states are applied.
			if ((requestedState == 1) && ((serviceState == 4) || (serviceState == 0) || (serviceState == -1))) {
				refreshQueue.add(new Short(state.getServiceId()));
			}

			// Record service state, but only act upon it once all the settings has been processed
			result = stateManager.setServiceState(state.getServiceId(), requestedState);

			if (Result.isFailure(result)) {
				logger.warning("Request to set service " + state.getServiceId() + " to state " + state.getState() + " failed, error" + result);
			}
		}

		// Process limit requests
		HashSet handlers = new HashSet();
		total = buffer.limitsCount();
		for (int i = 0; i < total; i++) {
			SettingLimits limits = buffer.limitsAt((short) i);
			if (logger.isFineEnabled()) {
				logger.fine("processRequest: Received limits for property " + limits.getProperty() +
						" in context " + limits.getContext() + " (service " +
						limits.getContentType() + "): low limit '" + limits.getLowLimit() +
						"', high limit '" + limits.getHighLimit() + "'");
			}						

			// Look for S+ nodes we can service
			SettingChain sink = (SettingChain) getChildNode(limits.getContentType());
			if (sink == null) continue;
			
			result = Result.NOT_HANDLED;
			int count = sink.handlers.size();
			while (count-- > 0 && result.equals(Result.NOT_HANDLED)) {
				SettingHandler handler = (SettingHandler) sink.handlers.get(count);
				result = handler.apply(limits, limits.getLowLimit(), limits.getHighLimit());
				handlers.add(handler);
			}
		}

		// Process a write request for settings
		total = buffer.valueCount();
		for (int i = 0; i < total; i++) {
			SettingValue setting = buffer.valueAt((short) i);
			if (logger.isFineEnabled()) {
				logger.fine("processRequest: Received value request for property " + setting.getProperty()
						+ " in context " + setting.getContext() + " (service "
						+ setting.getContentType() + ") with flags " + setting.getFlags()
						+ ": '" + (((setting.getFlags() & 0x80) != 0) ? "<confidential>" : setting.getDisplayValue()) + "'");
			}						

			SettingChain sink = (SettingChain) getChildNode(setting.getContentType());
			if (sink != null) {
				// Attempt to resolve the setting conflict with any changes made locally
				if (findLocalValue(setting, new short[]{0}) != null) {
					// There are settings pending to be sent, the other end had better
					// reconsider its changes
					Object value = sink.readValue(setting.getContext(), setting.getProperty());
					// & binds tighter than |, so this is 0x10 plus only the 0x80 bit of the
					// incoming flags. That bit keeps a confidential value masked on the other end
					// and in the log below.
					short conflictFlags = (short)(0x10 | setting.getFlags() & 0x80);
					response.addValue(setting, value, conflictFlags);

					logger.fine("processRequest: Conflict detected, responding with flags " + conflictFlags + " and value '" + (((conflictFlags & 0x80) != 0) ? "<confidential>" : SettingValue.format(value)) + "'");
				} else {
					result = Result.NOT_HANDLED;

					// Offer the value to the handlers in turn
					int count = sink.handlers.size();
					while (count-- > 0 && result.equals(Result.NOT_HANDLED)) {
						SettingHandler handler = (SettingHandler) sink.handlers.get(count);
						if (logger.isFineEnabled()) logger.fine("MEDIATOR setting value:" + handler);
						result = handler.applyFlags(setting, setting.getValue(), setting.getFlags());
						handlers.add(handler);

						// Only an actual acceptance is confirmed with 0x20. NOT_HANDLED leads to
						// trying the next handler.
						if (Result.isSuccess(result) && !result.equals(Result.NOT_HANDLED)) {
							// If the setting has been applied successfully, confirm it
							response.addValue(setting, setting.getValue(), (short) 32);
							logger.fine("processRequest: Responding with flags 32 and value '" + (((setting.getFlags() & 0x80) != 0) ? "<confidential>" : setting.getDisplayValue()) + "'");
						} else if ( (result.equals(Result.WRITE_ERROR) ||
								result.equals(Result.NOT_AUTHORIZED) ||
								result.equals(Result.CONFLICT) ||
								result.equals(Result.REJECTED))) {
							// Flag common errors to the requester
							Object values[] = new Object[1];
							short flags[] = new short[1];
							flags[0] = 0;
							// When the handler cannot provide its current value, echo the
							// requested one and mark it with 0x20.
							if (handler.applyAllFlags(setting, values, flags) == Result.NOT_HANDLED) {
								values[0] = setting.getValue();
								flags[0] |= 0x20;
							}

							if (result.equals(Result.WRITE_ERROR)) {
								flags[0] |= 2;
							} else if (result.equals(Result.NOT_AUTHORIZED)) {
								flags[0] |= 4;
							} else if (result.equals(Result.CONFLICT)) {
								flags[0] |= 1;
							} 

							// Copy the confidential flag to the response
							flags[0] |= (setting.getFlags() & 0x80);

							response.addValue(setting, values[0], flags[0]);
							// Resetting to SUCCESS stops the handler loop and skips the fallback
							// reply below, because an error reply has already been added.
							result = Result.SUCCESS;

							logger.fine("processRequest: Responding with flags " + flags[0]  + " and value '" + (((flags[0] & 0x80) != 0) ? "<confidential>" : SettingValue.format(values[0])) + "'");
						}
					}

					// Either no handler took the value or the last one failed with an error not
					// listed above. The peer still gets exactly one entry for the value, flagged
					// 8.
					if (result.equals(Result.NOT_HANDLED) || Result.isFailure(result)) {
						// No handler accepted the value, respond with the resulting value
						Object newValue = null;
						if (result.equals(Result.UNCHANGED) || result.equals(Result.NOT_HANDLED)) {
							// Echo the requested value
							newValue = setting.getValue();
						} else {	
							newValue = sink.readValue(setting.getContext(), setting.getProperty());
						}						

						short newFlags = (short)(8 | (setting.getFlags() & 0x80));
						response.addValue(setting, newValue, newFlags);

						if (result.equals(Result.NOT_HANDLED)) {
							logger.fine(
									"processRequest: Responding with flags " + newFlags  + " and value '" +
									(((newFlags & 0x80) != 0) ? "<confidential>" : SettingValue.format(newValue)) + "'");
						} else {
							logger.warning("processRequest: Failed to set value (error " + 
									result + "), responding with flags " + newFlags  + " and value '" +
									(((newFlags & 0x80) != 0) ? "<confidential>" : SettingValue.format(newValue)) + "'");
						}
					}
				}
			}
		}

		// Notify the handlers of the update
		Iterator it = handlers.iterator();
		while (it.hasNext()) {
			SettingHandler handler = (SettingHandler)it.next();
			handler.reset();
		}

		// Apply all the registrations
		total = buffer.serviceStateCount();
		for (int i = 0; i < total; i++) {
			ServiceState entry = buffer.serviceStateAt((short)i);
			byte state = entry.getState();

			logger.info("Setting service " + entry.getServiceId() + " to state " + entry.getState());

			result = stateManager.ackServiceState(entry.getServiceId(), state);
			if (Result.isFailure(result)) {
				// Report the current local state back instead
				logger.warning("Failed to set service " + entry.getServiceId() + " to state " + entry.getState() + ", error" + result);

				// On failure, the response carries the local state as it actually is, so the peer
				// does not assume the requested one.
				response.putServiceState(entry.getServiceId(), stateManager.getServiceState(entry.getServiceId()));
			} else {
				short serviceId = entry.getServiceId();
				// A successfully applied state 3 is reported back to the peer as 2.
				if (state == 3) {
					state = 2;
				}
				
				// This will confirm to the other end that received value(s) have been accepted
				response.putServiceState(serviceId, state);
				
				// If a service is being opened, refresh all values
				if (refreshQueue.contains(new Short(entry.getServiceId()))) {
					// Find the value for the settings and reply with it -- note that this effectively
					// causes a value dump for all properties being registered
					SettingChain sink = (SettingChain)getChildNode(entry.getServiceId());
					int count = sink.handlers.size();
					while (count-- > 0) {
						SettingHandler handler = (SettingHandler) sink.handlers.get(count);

						synchronized (this) {
							Object setting[] = handler.values();
							for (int j = 0; j < setting.length; j++) {
								Setting value = (Setting) setting[j];

								// If the property has been included in the response, don't repeat it
								if (!(value.getContentType() == entry.getServiceId()) || (response.findValue(value) != null)) continue;

								// Add the setting to the response message
								Object values[] = new Object[1];
								short flags[] = new short[1];
								flags[0] = 0;

								// Find the settings value and add it to the reply
								values[0] = findLocalValue(value, flags);
								if (((values[0] != null) || Result.isSuccess(handler.applyAllFlags(value, values, flags)))) {
									response.addValue(value, values[0], flags[0]);
								}

								// Now reply with all the limits, if any exist
								Object[] lowLimits = new Object[1];
								Object[] highLimits = new Object[1];
								if (Result.isSuccess(handler.applyAll(value, lowLimits, highLimits))) {
									response.addLimits(value, lowLimits[0], highLimits[0]);
								}
							}
						}
					}
				}
			}
		}

		return sendOrQueue(response);
	}

	/**
	 * Searches pending non-acknowledged messages for a value of the setting and returns it
	 * to the caller
	 * 
	 * @param setting a given S+ setting
	 * @param flags flags initialized by this method
	 * 
	 * @return current value or NULL when there are no value pending
	 */
	private Object findLocalValue(Setting setting, short[] flags) {
		// The search runs from the newest queued message to the oldest, and the first match wins.
		// flags[0] is written only on a match, so callers must preset it. A match whose value is
		// null also returns null.
		int i = pendingMessages.size();
		SettingValue value = null;
		while (i-- > 0 && value == null) {
			SettingBuffer message = (SettingBuffer)pendingMessages.get(i);
			value = message.findValue(setting);
			if (!(value != null)) {
				continue;
			}
			flags[0] = value.getFlags();
		}

		return (value != null) ? value.getValue() : null;
	}

	/** The value of a setting still waiting in the queue (SettingChain reads through it). */
	Object getPendingValue(Setting setting, short[] flags) {
		return findLocalValue(setting, flags);
	}

	/**
	 * Attempts to find a state for a service x in all pending request messages
	 * 
	 * @param serviceId service identifier
	 * 
	 * @return pending service state or -1 if none found
	 */
	private byte lookupPendingState(short serviceId) {
		// The search runs from the newest message backwards. Within one message, the last matching
		// entry wins. -1 means the service has no pending state.
		int i = pendingMessages.size();
		byte state = -1;
		while (i-- > 0 && state == -1) {
			SettingBuffer message = (SettingBuffer)pendingMessages.get(i);

			for (short j = 0; j < message.serviceStateCount(); j++) {
				ServiceState entry = message.serviceStateAt(j);
				if (entry.getServiceId() == serviceId) {
					state = message.serviceStateAt(j).getState();
				}
			}
		}

		return state;
	}
	
	protected Result sendOrQueue(SettingBuffer buffer) {
		// Was this a request or response being sent out?
		Result result = Result.SUCCESS;

		if (buffer.isResponse()) {
			// If this is a response, then transmit it ASAP
			if (logger.isFineEnabled()) {
				logger.fine("Sending settings response " + buffer.getMessageId());
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			buffer.serialize(stream);

			byte[] data = stream.toByteArray();
			
			// Responses bypass the queue and are sent once, without retry or merging. They carry
			// the request's message id.
			result = transport.sendResponse(deviceAddress, peer, (short) 255, (short) 0, data, buffer.getMessageId(), false);
		} else {
			// If there are queued message for the current peer, try to complete
			// it instead of creating a new one
			if ( (pendingMessages.isEmpty() == false) && ((awaitingResponse == false) || (pendingMessages.size() != 1) )) {
				SettingBuffer last = (SettingBuffer)pendingMessages.get(pendingMessages.size() - 1);

				if (last.merge(buffer)) {
					logger.fine("Merged settings request with an existing request message");
				} else {
					logger.fine("Adding settings request into the message queue");
					pendingMessages.add(buffer);
				}
			} else {
				// Enqueue this message otherwise
				pendingMessages.add(buffer);
			}

			// Update the message queue and try to send the remaining data
			result = commitQueue();
			
			if (Result.isFailure(result)) {
				logger.severe("Failed to store settings message queue, error " + result);
			}

			result = scheduleRetry(0);

			if (Result.isFailure(result)) {
				logger.severe("Failed to resume sending message queue, error " + result);
			}
		}

		return result;
	}
	
	private Result commitQueue() {
		// Nothing is stored here
		return Result.SUCCESS;
	}

	private void logAdvertisement(List advertisement) {
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		int total = (count = advertisement.size());
		for (int i = 0; i < total; i++) {
			ServiceState state = (ServiceState) advertisement.get(i);
			buffer.append('[');
			buffer.append("(service " + state.getServiceId() + " found on peer in state " + state.getState() + ")");
			buffer.append(']');
		}

		if (count > 0) {
			logger.fine("Service advetisement with " + count + " services received: " + buffer.toString());
		}
	}

	/**
	 * Dumps the settings limit information to S+ log file
	 * 
	 * @param message incoming S+ settings message
	 */
	private void logLimits(SettingBuffer message) {
		StringBuffer limitBuffer = new StringBuffer();
		int total = message.limitsCount();
		for (int i = 0; i < total; i++) {
			SettingLimits limits = message.limitsAt((short) i);
			limitBuffer.append('[');
			limitBuffer.append(limits.getContentType()).append('/');
			limitBuffer.append(limits.getContext()).append('/');
			limitBuffer.append(limits.getProperty()).append('/');
			limitBuffer.append(limits.getLowLimit()).append('-').append(limits.getHighLimit());
			limitBuffer.append(']');
		}

		if (total > 0) {
			logger.info("Received limits for properties: [service/context/property/low-high] " + limitBuffer.toString());
		}
	}

	/**
	 * Dumps the settings value information to S+ log file
	 * 
	 * @param message incoming S+ settings message
	 */
	private void logValues(SettingBuffer message) {
		Result result = Result.SUCCESS;
		StringBuffer valueBuffer = new StringBuffer();
		int total = message.valueCount();
		for (int i = 0; i < total; i++) {
			SettingValue value = message.valueAt((short) i);
			valueBuffer.append('[');
			valueBuffer.append(value.getContentType()).append('/');
			valueBuffer.append(value.getContext()).append('/');
			valueBuffer.append(value.getProperty()).append('/');
			valueBuffer.append('\'').append(((value.getFlags() & 0x80) != 0) ? "<confidential>" : value.getValue()).append('\'');
			// Flags are logged in binary, so 0xA0 appears as 10100000.
			valueBuffer.append('(').append(Integer.toString(value.getFlags(), 2)).append(')');
			valueBuffer.append(']');
		}

		if (total > 0) {
			logger.info("Received value response for properties [service/context/property/value(flags)]: " + valueBuffer.toString());
		}
	}
	
	/**
	 * Dumps the settings request information to S+ log file
	 * 
	 * @param message outgoing S+ settings request
	 */
	private void logOutgoingRequest(SettingBuffer message) {
		StringBuffer serviceBuffer = new StringBuffer();
		int total = message.serviceStateCount();
		for (int i = 0; i < total; i++) {
			ServiceState service = message.serviceStateAt((short)i);
			serviceBuffer.append('[');
			serviceBuffer.append(FilterTransport.describeService(service.getServiceId()));
			serviceBuffer.append(':').append(service.getState());
			serviceBuffer.append(']');
		}

		logger.info("Requesting state change for services: " + serviceBuffer.toString());
		
		StringBuffer valueBuffer = new StringBuffer();
		total = message.valueCount();
		for (int i = 0; i < total; i++) {
			SettingValue value = message.valueAt((short) i);
			valueBuffer.append('[');
			valueBuffer.append(value.getContentType()).append('/');
			valueBuffer.append(value.getContext()).append('/');
			valueBuffer.append(value.getProperty()).append('/');
			valueBuffer.append(((value.getFlags() & 0x80) != 0) ? "<confidential>" : value.getValue());
			valueBuffer.append('(').append(Integer.toString(value.getFlags(), 2)).append(')');
			valueBuffer.append(']');
		}

		logger.info("Requesting value change from properties [service/context/property/value(flags)]: " + valueBuffer.toString());
	}
}
