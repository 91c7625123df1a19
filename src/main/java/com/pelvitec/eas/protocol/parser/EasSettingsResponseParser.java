/*
 * Reads a WBXML Settings reply into an EasSettingsResponse after checking that the root is tag
 * 1157. The top-level loop takes Status, DeviceInformation and UserInformation. Each nested method
 * loops over its own element's children until nextTag reports END, and the chain UserInformation,
 * Get, EmailAddresses leads down to the SmtpAddress values. Unknown elements are skipped at every
 * level.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EasSettingsResponseParser extends Parser {
	
	public EasSettingsResponse parse(final InputStream is)
			throws IOException {
		setInput(is);
		int res = nextTag(START_DOCUMENT);
		// Settings
		if (res != 1157)
			throw new IOException();
		
		final EasSettingsResponse resp = new EasSettingsResponse();
	    
		while (nextTag(0) != END_DOCUMENT) {
			if (tag == 1158) { // Status
    			resp.setStatus(getValueInt());
			} else if (tag == 1174) { // DeviceInformation
				parseDeviceInformation(resp);
			} else if (tag == 1181) { // UserInformation
				parseUserInformation(resp);
			} else {
    			skipTag();
    		}
    	}

		return resp;
	}
	
	private void parseDeviceInformation(final EasSettingsResponse resp) throws IOException {
		while (nextTag(1174) != END) {
			// The same Status tag inside DeviceInformation is stored apart from the top-level
			// status.
			if (tag == 1158) {
				resp.setDeviceInformationStatus(getValueInt());				
			} else {
				skipTag();
			}
		} 
	}
	
	private void parseUserInformation(final EasSettingsResponse resp) throws IOException {
		while (nextTag(1181) != END) {
			if (tag == 1159) { // Get
				parseGet(resp);				
			} else {
				skipTag();
			}
		} 
	}
	
	private void parseGet(final EasSettingsResponse resp) throws IOException {
		while (nextTag(1159) != END) {
			if (tag == 1182) { // EmailAddresses
				parseEmailAddresses(resp);				
			} else {
				skipTag();
			}
		} 
	}

	private void parseEmailAddresses(final EasSettingsResponse resp) throws IOException {
		// Stays null until the first SmtpAddress, so an EmailAddresses element with none leaves
		// the response untouched.
		List<String> emailAddresses = null;
		while (nextTag(1182) != END) {
			if (tag == 1183) { // SmtpAddress
				if (emailAddresses == null) {
					emailAddresses = new ArrayList<String>();
				}
				emailAddresses.add(getValue());
			} else {
				skipTag();
			}
		}
		
		if (emailAddresses != null) {
			resp.putEmailAddresses(emailAddresses);
		}
	}

}
