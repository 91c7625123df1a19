/*
 * Builds a short display string for a sync item's data, or checks whether that data is valid, by
 * wrapping it in a type chosen by content id. In both methods a call argument of 1 selects the
 * folder wrapper and overrides the content id stored at construction. Otherwise the stored id
 * picks the wrapper, one of Z7Mail, Z7Appointment, Z7Contact, Z7Voicemail, Z7FeedItem and
 * Z7InstantMessage, which then reads the data.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.im.Z7InstantMessage;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactValueList;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.voicemail.Z7Voicemail;

public class SDSyncServiceContentInfo implements Z7SyncServiceContentInfo {
	short m_contentId;

	public SDSyncServiceContentInfo(short contentId) {
		m_contentId = contentId;
	}
	
	@Override
	public short getContentId() {
		return m_contentId;
	}

	
	@Override
	public String toShortString(Z7SyncItemData data, int contentId) {
		String s;
		// Null data gives a null string, whatever either content id is.
		if (data == null) {
			s = null;
		} else {
			// data type 1 is a folder
			if (contentId == 1) {
				Z7Folder folder = new Z7Folder(data);
				s = folder.getFolderName();
			} else {
				switch (m_contentId) {
					case 256:
						Z7Mail mail = new Z7Mail(data);
						s = mail.getPrintableSubject();
						// Falls back to the read state when either the printable subject or the
						// raw subject is null.
						if (s == null || mail.getSubject() == null) {
							if(mail.getUnread()) {
								s = "(unread)";
							} else {
								s = "(read)";
							}
						}
						break;
						
					case 257:
						Z7Appointment appt = new Z7Appointment(data);
						s = appt.getPrintableSummary();
						break;
						
					case 258:
						Z7Contact contact = new Z7Contact(data);
						// Tries the default of value list 0 first, then a non-empty text under key
						// 0 of default value 7, and otherwise uses "<null>".
						if (contact.hasValueList(0)) {
							Z7ContactValueList list = contact.getValueList(0);
							if (list.hasDefault()) {
								s = (String) list.getDefaultValue();
								break;
							}
						}
						if (contact.hasDefaultValue(7) && contact.getDefaultValue(7) != null) {
							IntArrayMap companyNames = (IntArrayMap) contact.getDefaultValue(7);
							if (companyNames.containsKey(0) && companyNames.get(0) != null && ((String) companyNames.get(0)).length() > 0) {
									s = (String) companyNames.get(0);
								break;
							}
						}
						s = "<null>";
						break;
					case 281:
						Z7Voicemail voicemail = new Z7Voicemail(data);
						s = voicemail.getBody();
						break;
					case 282:
						Z7FeedItem feed = new Z7FeedItem(data);
						s = feed.getTitle();
						break;
					
					case 283:
						Z7InstantMessage im = new Z7InstantMessage(data);
						s = im.getSubject();
						break;
						
					default:
						// Reports the call's contentId argument, not the stored m_contentId that
						// the switch tested.
						s = "Wrong datatype " + contentId;
						break;
				}
			}
		}
		return s;
	}
	
	@Override
	public boolean isObjectValid(Z7SyncItemData data, int contentId) {
		boolean ret;
		// data type 1 is a folder
		if (contentId == 1) {
			ret = new Z7Folder(data).isValidObject();
		} else {
			switch (m_contentId) {
				case 256:
					Z7Mail mail = new Z7Mail(data);
					// Mail, appointments and contacts are marked partial before they are checked,
					// while voicemail, feed and IM data are checked as they are.
					mail.setPartialObject();
					ret = mail.isValidObject();
					break;
					
				case 257:
					Z7Appointment appt = new Z7Appointment(data);
					appt.setPartialObject();
					ret = appt.isValidObject();
					break;
					
				case 258:
					Z7Contact contact = new Z7Contact(data);
					contact.setPartialObject();
					ret = contact.isValidObject();
					break;
				case 281:
					Z7Voicemail voicemail = new Z7Voicemail(data);
					ret = voicemail.isValidObject();
					break;
					
				case 282:
					Z7FeedItem feed = new Z7FeedItem(data);
					ret = feed.isValidObject();
					break;
					
				case 283:
					Z7InstantMessage im = new Z7InstantMessage(data);
					ret = im.isValidObject();
					break;
					
				default:
					// An unrecognised stored content id counts as invalid.
					ret = false;
					break;
			}
		}
		return ret;
	}
}
