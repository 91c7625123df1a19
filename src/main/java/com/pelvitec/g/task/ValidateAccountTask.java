/*
 * Validates an account by sending an OPTIONS request and reading its protocol headers.
 * MS-ASProtocolVersions and MS-ASProtocolCommands are required. The version list chooses the
 * protocol version set on the service's device info, and the command list is stored there as well.
 * Every response header is returned as a name-to-value map. The response entity is closed whether
 * or not validation succeeds.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.ResponseEntity;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.activesync.logging.LoggerRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateAccountTask extends EasTask {
	
	public ValidateAccountTask()
	{
	}

	@Override
  public Object execute() throws ActiveSyncException {
		return fetchOptions();
	}

	public Map fetchOptions() throws ActiveSyncException
	{
		getLogger().debug("ValidateAccountTask","executing ValidateAccountTask");

		Map options = null;

		// The response is used only for its status and headers.
		Response response = sendPost("OPTIONS");
		
		try {
			pause( response.getStatus() );

			//----------------------------------------------
			// Get supported versions - compare with ours
			//----------------------------------------------
			HttpHeader versions = response.getHeader("MS-ASProtocolVersions");
			// A missing header aborts before anything is stored on the device info.
			if(versions == null) 
				throw new ActiveSyncException(EasException.CODE_EAS_PROTOCOL_VERSIONS_NOT_DEFINED, "MS-ASProtocolVersions cannot be null");

			mLog.debug("ValidateAccountTask", "Exchange supports following ActiveSync versions: " + versions.getValue());
			
			HttpHeader commands = response.getHeader("MS-ASProtocolCommands");
			if (commands == null) {
				throw new ActiveSyncException(EasException.CODE_EAS_PROTOCOL_COMMANDS_NOT_DEFINED, "MS-ASProtocolCommands cannot be null");
			}

			mLog.debug("ValidateAccountTask", "Exchange supports following ActiveSync commands: " + commands.getValue());

			selectProtocolVersion(getService().getDeviceInfo(), versions);
			getService().getDeviceInfo().setSupportedCommands(commands.getValue());
			
			// Log all EAS headers
			mLog.verbose("ValidateAccountTask", "EAS Options:");
			options = new HashMap();
			// Headers with the same name overwrite each other in the map, so only the last value
			// is kept.
			for (HttpHeader header : (List<HttpHeader>) response.getHeaders()) 
			{
				mLog.verbose("ValidateAccountTask", "EAS HTTP header='"+header.getName()+"', value='"+header.getValue()+"'");
				options.put(header.getName(), header.getValue());
			}
			
		} finally {
			ResponseEntity entity = response.getEntity();
			if (entity != null) {
				entity.close();
			}
		}
		
		
		return options;
	}

	// Picks the last version offered by the server that is also supported here
	private void selectProtocolVersion(AbstractEasRequest request, HttpHeader header) throws ActiveSyncException
	{
		String version = header.getValue();
		// Entries are split on commas and trimmed. In "12.0, 14.1" the second entry is "14.1".
		String[] sversions = version.split(",");
		String current = null;
		// Server order decides, not the numeric value: for "14.1,12.0" with both supported, 12.0
		// is chosen.
		for (String sversion : sversions)
		{
			for (String supported : AbstractEasRequest.SUPPORTED_VERSIONS)
			{
				if (sversion.trim().equals(supported))
				{
					current = supported;
				}
			}
		}
		
		// An empty or entirely unmatched header fails with CODE_UNSUPPORTED_EAS_VERSION.
		if (current == null) {
			throw new ActiveSyncException(EasException.CODE_UNSUPPORTED_EAS_VERSION, "No supported EAS versions: "+version);
		}
		
		request.setProtocolVersion(current);
	}

	@Override
	public String getTaskName()
	{
		return "ValidateAccountTask";
	}
	
	private Logger2 mLog;

	{
		// Instance initializer: mLog is the registry's default logger, set before any constructor
		// body runs and separate from the getLogger() used for the first debug line.
		mLog = LoggerRegistry.getDefaultLogger();
	}
}
