/*
 * Read-only view of one email message: its headers, flags, plain and HTML bodies, attachments and
 * any linked calendar event. getAddress2 and hasAddress pick the To, Cc or Bcc list by
 * RecipientType.
 */
package com.pelvitec.Z7.common.pim;

import java.util.Date;
import java.util.List;

public interface EmailData {
	public long getId();
	public Attachment getAttachment(long id);
	public String getAddress2(RecipientType type);
	public int getFolderId();
	public boolean hasAddress(RecipientType type);
	public int getAccountId();
	public int getShowAction();
	public short getAttachmentCount();
	public List getAttachments();
	public List getInlineAttachments();
	public int getImportance();
	public String getSender();
	public String getSubject();
	public boolean hasBody();
	public String getBody();
	public int getMissingBodyFlag();
	public boolean hasHtmlBody();
	public boolean isMissingHtmlBody();
	public String getHtmlBody();
	public boolean isUnread();
	public Date getDeliveryTime();
	public boolean hasCalendarEvent();
	public CalendarEvent getCalendarEvent();
	public boolean isMeetingInvite();
	public boolean hasAttachments();
}
