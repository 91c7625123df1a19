package com.pelvitec.eas;

import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.task.EASTask;

/**
 * This interface represents a single service for communications with the server.
 */
public interface EasSyncService {
	/**
	 * Submits a task for execution.
	 */
	public void executeTask(EASTask task);
	
	/**
	 * Submits a task for execution after the given delay.
	 * @param delayMillis delay in milliseconds
	 */
	public void executeTask(EASTask task, long delayMillis);
	
	/**
	 * Returns Eas connector
	 */
	public EasConnector getConnector();

	/**
	 * Returns Eas connection info.
	 */
	public EasConnectionInfo getConnectionInfo();
	
	/**
	 * Returns ping controller.
	 */
	public IPingController getPingController();
	
	/**
	 * Assigns a new ping controller to this service.
	 * Note that the service stops old ping controller before assigning new one.
	 * @param pingController
	 */
	public void setPingController(IPingController pingController);
	
	/**
	 * Shuts down the task executors and the connector.
	 */
	public void shutdown();
	
	/**
	 * Returns the logger for this service.
	 */
	public Logger2 getLogger();
	
	/**
	 * Restarts failed ping controller.
	 */
	public void restartFailedPing();
	
	/**
	 * Returns device up time in milliseconds.
	 */
	long elapsedRealtime();
}
