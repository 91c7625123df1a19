/*
 * Searches the global address list for the query text, asks for the first hundred matches, and
 * returns the item list parsed from the Search response.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.sync.SyncParser;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.activesync.http.Response;

import java.io.IOException;

public class GalSearchTask extends EasTask {

	private String query;
	
	public GalSearchTask(String query) {
		super();
    	this.query = query;
	}

	@Override
	public Object execute() throws ActiveSyncException {
		CaptureBuffer data = new CaptureBuffer(true);
		try {
		    data.startTag(965); // Search
		        data.startTag(967); // Store
		            data.writeTag(968, "GAL"); // Name
		            data.writeTag(969, this.query); // Query
		            data.startTag(970); // Options
		                // The range 0-99 covers both ends, so at most 100 entries are requested.
		                data.writeTag(971, "0-99"); // Range
		            data.endTag();
		        data.endTag();
		    data.endTag().endDocument();
		} catch (IOException e) {
		    throw new ActiveSyncException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
		}
		
		getLogger().verbose("GalTask", "sending search request");
		Response response = sendWbxml("Search", data.copyBytes());
		getLogger().verbose("GalTask", "response: " + response);
		
		try {
			// The finally block closes the response even when this status check or the parse
			// throws. IO errors during parsing are rewrapped with the parse code.
			pause(response.getStatus());
			SyncParser parser = new SyncParser();
			try {
				parser.parse(response.getEntity().getStream());
				return parser.getItemList();
			} catch (IOException e) {
				throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			}
		} finally {
			Response.close(response);
		}
	}

	@Override
	public String getTaskName() {
		return "GalTask";
	}

}
