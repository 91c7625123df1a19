/*
 * Builds the WBXML body of a Settings request as a byte array: an empty Get inside
 * UserInformation, then, when the settings carry device information, a DeviceInformation Set
 * holding only its non-null fields. The Settings root opened at the start stays open across both
 * blocks and is closed just before done() is called and the bytes are returned.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.protocol.entity.settings.DeviceInformation;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;

import java.io.IOException;

public class EasSettingsSerializer {

	public static byte[] serialize(final EasSettings easSettings) throws IOException {
		CaptureBuffer s = new CaptureBuffer();

		// Settings / UserInformation / Get
		s.start(1157)
			.start(1181)
				.start(1159)
				.end()
		  .end();

		DeviceInformation devInfo = easSettings.getDeviceInformation();
		if (devInfo != null) {
			writeDeviceInformation(s, devInfo);						
		}
		
		s.end().done();
			
		return s.toByteArray();		
	}
	
	private static void writeDeviceInformation(final CaptureBuffer s, final DeviceInformation devInfo) throws IOException {
		// DeviceInformation / Set
		s.start(1174).start(1160);
		
		// Absent fields are left out instead of being written as empty elements.
		if (devInfo.getModel() != null) {
			s.data(1175, devInfo.getModel());
		}
		
		if (devInfo.getImei() != null) {
			s.data(1176, devInfo.getImei());
		}
		
		if (devInfo.getFriendlyName() != null) {
			s.data(1177, devInfo.getFriendlyName());
		}
		
		if (devInfo.getOs() != null) {
			s.data(1178, devInfo.getOs());
		}

		if (devInfo.getOsLanguage() != null) {
			s.data(1179, devInfo.getOsLanguage());
		}

		if (devInfo.getPhoneNumber() != null) {
			s.data(1180, devInfo.getPhoneNumber());
		}

		s.end().end();
	}
}
