package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.activesync.http.Callback;
import com.pelvitec.activesync.http.HttpHelper;
import com.pelvitec.activesync.http.Request;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.g.session.RequestListener;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Base for work run by TaskScheduler. As a RequestListener it keeps the latest request as its
 * aborter, so cancel() can stop a call in flight.
 */
public abstract class EasTask implements RequestListener {

    private SyncSession service;
    private TaskListener listener;
    private Future future;
    private Callback aborter;
    /**
     * Both flags only ever change from false to true. They decide which listener callbacks still
     * fire.
     */
    private boolean cancelled = false;
    private boolean failed = false;
    
    protected EasTask() {
    }
    
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }
    
    abstract public Object execute() throws ActiveSyncException;
    
    /**
     * A result is dropped once the task failed or was cancelled, so a listener never sees both an
     * error and a success.
     */
    void notifySuccess(Object result) {
    	if (!this.failed && !this.cancelled &&listener != null) listener.onSuccess(result);
    }
    
    void notifyStart() {
    	if (listener != null) listener.onStart();
    }

    void notifyFinish() {
    	if (listener != null) listener.onFinish();
    }

    void notifyError(ActiveSyncException e) {
    	// Errors after a cancel are not reported. cancel() has already sent onFinish.
    	if (!this.cancelled) {
	    	if(e != null)
	    		getLogger().debug("EASTask", e.getMessage(), e);
	    	this.failed = true;
	    	if (listener != null) listener.onError(e);
    	}
    }

    abstract public String getTaskName();
  
    /**
     * Covers a cancel that arrives before the scheduler hands over the Future: the stored flag
     * replays the cancel once the Future exists.
     */
    synchronized void setFuture(Future future) {
    	if (future != null) {
    		this.future = future;
    		// if the task was cancelled, cancel it now
    		if (this.cancelled)
    			cancel();
    	}
    }
    
    /**
     * Synchronized with request building. A request is therefore either built before the flag is
     * set and aborted here, or refused afterwards.
     */
    public synchronized void cancel() {
    	getLogger().verbose(getTaskName(), "cancelling task");
    	cancelled = true;
    	
    	if (aborter != null) {
    		this.aborter.invoke();
        } else {
        	getLogger().verbose(getTaskName(), "no aborter found. ignoring abort.");
        }
    	
    	if (this.future != null) {
    		this.future.cancel(true);
        } else {
        	getLogger().verbose(getTaskName(), "no canceller found. ignoring cancel.");
        }
    	
    	notifyFinish();
    }
    
    public void setService(SyncSession service) {
        this.service = service;
    }
    
    public SyncSession getService() {
        return service;
    }
    
    private Request buildWbxml(String command, byte[] data)
    throws ActiveSyncException {
        return this.buildRequest(command, "application/vnd.ms-sync.wbxml", data);
    }

    /**
     * Returns null once cancelled. Each new request replaces the aborter, so cancel only reaches
     * the latest one.
     */
    private synchronized Request buildRequest(String command, String contentType, Object data) 
    throws ActiveSyncException {
		// if the task has been cancelled, return null
		if (cancelled)
			return null;
        
        if(service == null) {
            throw new ActiveSyncException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL, "EasSyncService is null");
        }

        Request request = HttpHelper.createRequest(command, contentType, data, service.getDeviceInfo());
        aborter = request;
        return request;
    }
    
    /**
     * Sends a list of headers and w/o any content
     * 
     * @param command the EAS command to send
     * @return a Response
     * @throws ActiveSyncException if any errors occur in execute the request
     */
    public Response sendWithLimit(String command, int bufferLimit) throws ActiveSyncException {
        return service.getHttpClient().execute(buildWbxml(command, null), bufferLimit);
    }
    /**
     * Sends a WBXML document to the server
     * 
     * @param command  the EAS command to send the data
     * @param data the data to send
     * @return a Response
     * @throws ActiveSyncException if any errors occur in execute the request
     */
    public Response sendWbxml(String command, byte[] data) throws ActiveSyncException {
        return service.getHttpClient().execute(buildWbxml(command, data));
    }
    
    public Response sendWbxmlWithLimit(String command, byte[] data, int bufferLimit) throws ActiveSyncException {
        return service.getHttpClient().execute(buildWbxml(command, data), bufferLimit);
    }
    
    public Response sendMessage(String command, File data, int bufferLimit) throws ActiveSyncException {
        return service.getHttpClient().execute(buildRequest(command, "message/rfc822", data), bufferLimit);
    }
    
    public Response sendCommand(String command) throws ActiveSyncException {
        return service.getHttpClient().execute(buildRequest(command, null, null));
    }
    
    private synchronized Request buildPostRequest(String command)
        throws ActiveSyncException {
        // if the task has been cancelled, return null
        if(cancelled)
            return null;

        if (service == null) {
            throw new ActiveSyncException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL,
                    "EasSyncService is null");
        }

        // Headers and URL building both come from the service's device info.
        Request request = new Request((byte) 2);
        AbstractEasRequest requestFactory = service
                .getDeviceInfo();
        requestFactory.addRequestHeaders(request);
        request.setCommand(command);
        request.setUrlBuilder(requestFactory); 
        aborter = request;
        return request;
    }
   
    /**
     * Sends a POST request to the server.
     * 
     * @param command the EAS command to send

     * @return a Response
     * @throws ActiveSyncException if any errors occur in execute the request
     */
    public Response sendPost(String command) throws ActiveSyncException {
        return service.getHttpClient().execute(buildPostRequest(command));
    }

    /**
     * Gets the logger instance from the enclosed service.
     * 
     * @return the logger instance
     */
    public Logger2 getLogger() {
        // The service must be set first; otherwise this throws NullPointerException.
        return getService().getLogger();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setAborter(Callback aborter) {
        this.aborter = aborter;
    }
    
    /**
     * Checks the given response status.
     */
    public void pause(int status) throws ActiveSyncException {
        // Returns normally only for a status HttpHelper accepts.
        HttpHelper.checkResponse(status);
    }
}
