/*
 * Checks the status codes of an EAS Settings response and turns them into either an authorization
 * exception or a logged error. The top-level status is checked first, and the device-information
 * status only when the response carries one, so a denial in the top-level status throws before the
 * device status is looked at.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;

public class Z7EasSettingsResponseHandler implements IEasSettingsResponseHandler {

	private EASAccount mAccount;
	
	protected Z7EasSettingsResponseHandler(EASAccount easAccount) {
		mAccount = easAccount; 
	}

	@Override
	public void handleSettingsResponse(EasSettingsResponse response) throws EasException 
	{
		handleStatusCode(response.getStatus());
		
		Integer deviceInformationStatus = response.getDeviceInformationStatus(); 
		if (deviceInformationStatus != null) {
			handleStatusCode(deviceInformationStatus);
		}
	}
		
	private void handleStatusCode(Integer statusCode) 
		throws EasAuthorizationException {
	
		
		// Code 3 is the only case that throws; codes 4, 2, 5 and 6 are logged and processing
		// continues, and any other code, such as 1, passes silently. Switching on the Integer
		// unboxes it, so a null status throws NullPointerException.
		switch(statusCode) {
			
			case 3:			
				throw new EasAuthorizationException(statusCode, 
					"Access denied. The user's access to the server is disabled."); 
			
			case 4:				
				LoggerRegistry.getDefaultLogger().e("Z7EasSettingsResponseHandler", 
					"Settings command failed with status (code: " + statusCode + ") - " + 
						"service/storage unavailable"); 				
				break; 
	
			case 2:	
			case 5:			
			case 6:				
				LoggerRegistry.getDefaultLogger().e("Z7EasSettingsResponseHandler", 
					"Settings command failed with status" + " (code: " + statusCode + ")" + 
						" - protocol implementation error, ignoring");				
				break; 

			default:
				break;
		}
				
	}


}
