package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.net.ping.PingResponseParser;
import com.pelvitec.net.ping.PingResult;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.ResponseEntity;
import com.pelvitec.eas.http.RequestLifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Sends one Ping command and returns the parsed PingResult. A body is built only when a heartbeat
 * or folders must go with the request. Otherwise the command is sent with no body.
 */
public class PingTask extends EasTask
{
	public PingTask()
	{
		
	}
	
	/**
	 * Constructor
	 * @param heartbeatSeconds ping heartbeat in seconds
	 * @param useHeartbeat whether the heartbeat is sent with the request
	 * @param connection notified before the request is sent
	 */
	public PingTask(int heartbeatSeconds, boolean useHeartbeat, RequestLifecycle connection)
	{
		// The heartbeat also sets the wait limit in execute, so it counts even when useHeartbeat
		// is false.
		mPingHeartbeat = heartbeatSeconds;
		mUseHeartbeat = useHeartbeat;
		mConnection = connection;
	}

	/**
	 * Constructor optionally including folders to ping
	 * @param folders folders to monitor, or null
	 * @param heartbeatSeconds ping heartbeat in seconds
	 * @param useHeartbeat whether the heartbeat is sent with the request
	 * @param connection notified before the request is sent
	 */
	public PingTask(Folder[] folders, int heartbeatSeconds, boolean useHeartbeat, RequestLifecycle connection)
	{
	    // A null array means no folder list is written. An empty array still writes an empty
	    // folder-list tag.
	    mTrackable = folders;
		mPingHeartbeat = heartbeatSeconds;
		mUseHeartbeat = useHeartbeat;
		mConnection = connection;
	}

	@Override
  public Object execute() throws ActiveSyncException
	{
		PingResult result = null;

		getLogger().debug("PingTask","+++++++++++++ sending ping request. mPingHeartbeat = "+mPingHeartbeat+" seconds");

		Response response;

		// check if any folders need to be included in the request or custom Heartbeat value
		if (mUseHeartbeat || mTrackable != null)
		{
			// mailbox folders that should be monitored added?
			CaptureBuffer writer = new CaptureBuffer();
			try
			{
				// Tag numbers are passed straight to CaptureBuffer. Start and end calls must stay
				// paired: outer tag, optional heartbeat, optional folder list.
				writer.startTag(837);
				if (mUseHeartbeat)
					writer.writeTag(840, Integer.toString(mPingHeartbeat));

				if (mTrackable != null)
				{
				  writer.startTag(841);
					for (Folder folder : mTrackable)
					{
						// Each folder gets its own tag holding its id and class name. A null entry
						// in the array throws before anything is sent.
						writer.startTag(842)
									.writeTag(843, folder.getServerId()+"")
									.writeTag(844, folder.getFolderClassName())
									.endTag();
					}
					writer.endTag();
				}
				// Closes the outer tag and finishes the document. This must happen before
				// copyBytes takes the bytes.
				writer.endTag().finish();
			}
			catch (IOException e)
			{
				throw new ActiveSyncException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
			}

			// Runs on both branches right before sending. A failure while building the body throws
			// first, so the notification happens only when a request is about to go out.
			mConnection.afterRequest();

			// The wait limit is the heartbeat plus 30 seconds. For example, a 480 s heartbeat
			// gives (480+30)*1000 = 510000 ms.
			response = sendWbxmlWithLimit("Ping", writer.copyBytes(), (mPingHeartbeat + 30) * (int) ONE_SECOND_MILLIS);
		}
		else
		{
			getLogger().debug("PingTask","sending cached request");
			mConnection.afterRequest();

			response = sendWithLimit("Ping", (mPingHeartbeat + 30) * (int) ONE_SECOND_MILLIS);
		}

		getLogger().debug("PingTask","+++++++++++++ ping response received");

		try {
			pause( response.getStatus() );

			InputStream istr = response.getEntity().getStream();
			if (istr == null) {
				throw new ActiveSyncException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
			}
	
			PingResponseParser parser = new PingResponseParser();
			
			try {
				result = parser.parseResponse(istr);
			} catch (IOException e) {
				throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			}
			
		} finally {
			// The entity is closed on every exit, including a null stream or a parse error.
			ResponseEntity entity = response.getEntity();
			if (entity != null) {
				entity.close();
			}
		}

		return result;
	}

	@Override
	public String getTaskName()
	{
		return "PingTask";
	}

	private RequestLifecycle mConnection;
	
	private int mPingHeartbeat;
	private boolean mUseHeartbeat;
  private Folder[] mTrackable;

	private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
}
