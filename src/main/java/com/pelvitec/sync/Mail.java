/*
 * Holds one mail as typed values in the key-value store inherited from SyncItemData, keyed by
 * ContactFields constants, with getters that supply a default when a key is absent. Sender and
 * recipient addresses go in as MailAddress objects and come back as new MailAddress wrappers
 * around the stored FeedEntry, with recipient type 1 meaning CC, 2 BCC and any other value TO.
 * validate checks that each stored value has the type these accessors expect and that nested
 * addresses and partial-sync info objects are themselves valid, and compareTo orders mails by
 * delivery time.
 */
package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import app.logging.TagLogger;

public class Mail extends SyncItemData implements Comparable {
	/**
	 * The label sits in a plain field rather than in the value store, so validate does not check
	 * it.
	 */
	private String label;
	
	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7Mail");

	public Mail() {
	}

	public Mail(int type) {
		super(type);
	}

	public Mail(FeedEntry fd) {
		super(fd);
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public Result setFlags(short flags) {
		setValue(ContactFields.KEY_MAIL_FLAGS, new Short(flags));
		return Result.OK;
	}

	public short getFlags() {
		// Absent flags read as 0.
		return getShort(ContactFields.KEY_MAIL_FLAGS, (short) 0);
	}
	
	public Result setSubject(String subject) {
		setValue(ContactFields.KEY_MAIL_SUBJECT, subject);
		return Result.OK;
	}

	public String getSubject() {
		return getString(ContactFields.KEY_MAIL_SUBJECT);
	}

	/**
	 * Returns a shortened version of the subject. If the subject is shorter
	 * than 10 chars it is returned unchanged. Otherwise the first 7 and the
	 * last 3 chars are taken, separated by "...".
	 * 
	 * @return the shortened subject. Returns an empty string if the mail
	 *         subject is null or empty.
	 */
	public String getShortSubject() {
		String sSubject = getSubject();
		int iLenght = (sSubject == null) ? 0 : sSubject.length();
		String sShort = "";
		if (iLenght == 0) {
			sShort = "";
		} else if (iLenght < 10) {
			sShort = sSubject;
		} else {
			// For example "Quarterly results" (17 chars) becomes "Quarter...lts"; a subject of
			// exactly 10 chars comes back as 13 chars, longer than the input.
			sShort = sSubject.substring(0, 7) + "..."
					+ sSubject.substring(iLenght - 3);
		}
		return sShort;
	}

	public Result setBody(String body) {
		setValue(ContactFields.KEY_MAIL_BODY, body);
		return Result.OK;
	}

	public String getBody() {
		return getString(ContactFields.KEY_MAIL_BODY);
	}

	public Result setContentType(String type) {
		setValue(ContactFields.KEY_MAIL_CONTENT_TYPE, type);
		return Result.OK;
	}

	public String getContentType() {
		return getString(ContactFields.KEY_MAIL_CONTENT_TYPE);
	}

	public boolean hasContentType() {
		return hasValue(ContactFields.KEY_MAIL_CONTENT_TYPE);
	}

	public Result addAvailableContentType(String type) {
		List content_types = getList(
				ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
		// A new list is stored before the type is appended, so the append reaches the stored value
		// only if setValue keeps this same list object; an existing list from getList is likewise
		// appended in place without being stored again.
		if (content_types == null) {
			content_types = new ArrayList();
			setValue(
					ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES, content_types);
		}
		content_types.add(type);
		return Result.OK;
	}

	/**
	 * Method to find out if mail supports the argument content type.
	 * 
	 * @return true if contentType is available and therefore will perform
	 *         match, false otherwise
	 */
	public boolean hasAvailableContentType(String contentType) {
		List list = getList(ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// contentType must be non-null whenever the list has entries, since equals is
				// called on it, and each entry is cast to String.
				if (contentType.equals((String) list.get(i))) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	public boolean hasAvailableContentTypes() {
		return hasValue(ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
	}

	public Result setDeliveryTime(Date time) {
		setValue(ContactFields.KEY_MAIL_DELIVERY_TIME, time);
		return Result.OK;
	}

	public Date getDeliveryTime() {
		return getDate(ContactFields.KEY_MAIL_DELIVERY_TIME);
	}

	public Result setUnread(boolean unread) {
		setValue(ContactFields.KEY_MAIL_UNREAD, new Boolean(unread));
		return Result.OK;
	}

	public boolean isUnread() {
		// An absent unread value reads as true, so a mail counts as unread until marked otherwise.
		return getBoolean(ContactFields.KEY_MAIL_UNREAD, true);
	}

	public Result setImportance(short imp) {
		setValue(ContactFields.KEY_MAIL_IMPORTANCE, new Short(imp));
		return Result.OK;
	}

	public short getImportance() {
		// Absent importance reads as 5.
		return getShort(ContactFields.KEY_MAIL_IMPORTANCE,
				(short) 5);
	}

	public Result setOriginalMsgId(int id) {
		setValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ID, new Integer(id));
		return Result.OK;
	}

	public int getOriginalMsgId() {
		// An absent id reads as 0; hasOriginalMsgId tells an unset id apart from a stored 0.
		return getInt(ContactFields.KEY_MAIL_ORIGINAL_MSG_ID, 0);
	}

	public boolean hasOriginalMsgId() {
		return hasValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ID);
	}

	public Result setOriginalMsgAction(int action) {
		setValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ACTION, new Integer(action));
		return Result.OK;
	}

	public int getOriginalMsgAction() {
		return getInt(ContactFields.KEY_MAIL_ORIGINAL_MSG_ACTION, 0);
	}

	public Result setMsgOption(int msgOption) { 
		setValue(ContactFields.KEY_MAIL_MSG_OPTION, new Integer(msgOption));
		return Result.OK;
	}

	public int getMsgOption() { 
		return getInt(ContactFields.KEY_MAIL_MSG_OPTION, 0);
	}

	public Result setReadReceipt(boolean readReceipt) {
		setValue(ContactFields.KEY_MAIL_READ_RECEIPT, new Boolean(readReceipt));
		return Result.OK;
	}

	public boolean isReadReceipt() {
		// Both receipt flags read as false when absent.
		return getBoolean(ContactFields.KEY_MAIL_READ_RECEIPT, false);
	}

	public Result setDeliveryReceipt(boolean receipt) {
		setValue(ContactFields.KEY_MAIL_DELIVERY_RECEIPT, new Boolean(receipt));
		return Result.OK;
	}

	public boolean isDeliveryReceipt() {
		return getBoolean(ContactFields.KEY_MAIL_DELIVERY_RECEIPT, false);
	}

	public Result setSender(MailAddress sender) {
		setValue(ContactFields.KEY_MAIL_SENDER, sender);
		return Result.OK;
	}

	public MailAddress getSender() {
		// A MailAddress is returned in every case, wrapping whatever getFeedEntry yields even when
		// no sender is stored; setSender stores a MailAddress, which is itself a FeedEntry.
		FeedEntry fd = getFeedEntry(ContactFields.KEY_MAIL_SENDER);
		return new MailAddress(fd);
	}

	public Result addRecipientInfo(MailAddress info) {
		List recipients = getList(
				ContactFields.KEY_MAIL_RECIPIENT_INFO_LIST);
		// Unlike addAvailableContentType, the list is stored again after the append, so the added
		// entry is kept whether or not getList returned the stored list itself.
		if (recipients == null) {
			recipients = new ArrayList();
		}
		recipients.add(info);
		setValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_LIST, recipients);
		return Result.OK;
	}

	public int getRecipientInfoCount() {
		List recipients = getList(
				ContactFields.KEY_MAIL_RECIPIENT_INFO_LIST);
		// Returns -1 when no list is stored, while getRecipientCount returns 0 in the same case.
		return recipients == null ? -1 : recipients.size();
	}

	public MailAddress getRecipientInfo(int index) {
		List recipients = getList(
				ContactFields.KEY_MAIL_RECIPIENT_INFO_LIST);
		if (recipients != null) {
			// An index at or past the end gives null; a negative index reaches List.get, which
			// throws. Entries are cast to FeedEntry.
			if (index < recipients.size()) {
				FeedEntry fd = (FeedEntry) recipients.get(index);
				return new MailAddress(fd);
			}
		}

		return null;
	}

	public MailAddress getFirstRecipientInfo() {
		return getRecipientInfo(0);
	}

	public MailAddress getRecipient(int type, int index) {
		// Type 1 selects CC and 2 BCC; any other value, such as 0 or 5, reads the TO list.
		int key = ContactFields.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ContactFields.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ContactFields.KEY_MAIL_RECIPIENT_BCC;
		}
		List l = getList(key);
		if (l != null) {
			if (index < l.size()) {
				FeedEntry fd = (FeedEntry) l.get(index);
				return new MailAddress(fd);
			}
		}
		return null;
	}

	public Result addRecipient(int type, MailAddress recipient) {
		// Uses the same type mapping as getRecipient and stores the list back after the append, so
		// a newly created list is kept.
		int key = ContactFields.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ContactFields.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ContactFields.KEY_MAIL_RECIPIENT_BCC;
		}
		List recipients = getList(key);
		if (recipients == null) {
			recipients = new ArrayList();
		}
		recipients.add(recipient);
		setValue(key, recipients);
		return Result.OK;
	}

	public Result setBodyInfo(PartialSyncDataInfo info) {
		setValue(ContactFields.KEY_MAIL_BODY_INFO, info);
		return Result.OK;
	}

	public PartialSyncDataInfo getBodyInfo() {
		// The stored value is cast to FeedEntry, and null comes back when no body info is set.
		FeedEntry fd = (FeedEntry) getValue(ContactFields.KEY_MAIL_BODY_INFO);
		PartialSyncDataInfo info = null;
		if (fd != null) {
			info = new PartialSyncDataInfo(fd);
		}
		return info;
	}

	public int getRecipientCount(int type) {
		// Same type mapping again; an absent list counts as 0 recipients.
		int key = ContactFields.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ContactFields.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ContactFields.KEY_MAIL_RECIPIENT_BCC;
		}
		List recipients = getList(key);
		return ((recipients == null) ? 0 : recipients.size());
	}

	/*
	 * Orders mails by their delivery time.
	 */
	@Override
	public int compareTo(Object o) {
		// Both mails need a delivery time, since getTime is called on each; 1000 ms against 2000
		// ms gives -1, and equal times give 0.
		Mail other = (Mail) o;
		return ((this.getDeliveryTime().getTime() < other.getDeliveryTime()
				.getTime()) ? -1
				: ((this.getDeliveryTime().getTime() > other.getDeliveryTime()
						.getTime()) ? 1 : 0));
	}

	@Override
	public boolean validate() {
		// valid starts false and becomes true only after every type check, the sender check and
		// the address list checks have passed.
		boolean valid = false;

		if (!super.validate()) {
			valid = false;
		} else {
			// When isFlagSet is true the subject is required and must be a String; otherwise it
			// may be absent but, if present, must still be a String.
			if (this.isFlagSet()) {
            	if( !( getValue(ContactFields.KEY_MAIL_SUBJECT) instanceof String) ){
    				log.severe("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type or null");
    				return false;            	
            	}
            } else {
            	if( (getValue(ContactFields.KEY_MAIL_SUBJECT)!=null) && 
            		!( getValue(ContactFields.KEY_MAIL_SUBJECT) instanceof String) ){
    				log.severe("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type");
    				return false;            	
                }
            }
			// This chain stops at the first key whose value is present but of the wrong type, logs
			// it and leaves valid false, so later keys go unchecked; absent keys pass.
			if( (getValue(ContactFields.KEY_MAIL_BODY)!=null) && 
				!( getValue(ContactFields.KEY_MAIL_BODY) instanceof String) ){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_BODY) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_DELIVERY_TIME)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_DELIVERY_TIME) instanceof Date) ){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_UNREAD)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_UNREAD) instanceof Boolean)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_UNREAD) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_SENDER)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_SENDER) instanceof FeedEntry)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_SENDER) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_TO)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_TO) instanceof List)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_CC)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_CC) instanceof List)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_BCC)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_BCC) instanceof List)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_CONTENT_TYPE)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_CONTENT_TYPE) instanceof String)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_AVAILABLE_CONTENT_TYPES) instanceof List)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_SENT_TIME)!=null) &&
					 !( getValue(ContactFields.KEY_MAIL_SENT_TIME) instanceof Date)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_SENT_TIME) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_IMPORTANCE)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_IMPORTANCE) instanceof Short)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ID)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ID) instanceof Integer)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_TO)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_TO) instanceof FeedEntry)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_CC)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_CC) instanceof FeedEntry)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_BCC)!=null) &&  
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_BCC) instanceof FeedEntry)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_BODY_INFO)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_BODY_INFO) instanceof FeedEntry)){
				log.severe("get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ACTION)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_ORIGINAL_MSG_ACTION) instanceof Integer)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) is invalid type");
				valid = false;
			}else if( (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_ALL)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_ALL) instanceof FeedEntry)){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL) is invalid type");
				valid = false;

			}else if( (getValue(ContactFields.KEY_MAIL_UID)!=null) && 
					 !( getValue(ContactFields.KEY_MAIL_UID) instanceof byte[])){
				log
						.severe("get(Z7Constants.Z7_KEY_MAIL_UID) is invalid type");
				valid = false;
			}

			// validate sender
			else if( (getValue(ContactFields.KEY_MAIL_SENDER)!=null) &&
					  !(new MailAddress((FeedEntry) getValue(ContactFields.KEY_MAIL_SENDER))
					.isValid())){
				// Reached only when the earlier sender type check passed, so the cast in the
				// condition only sees a FeedEntry; an address failing MailAddress.isValid leaves
				// valid false without a log entry.
				valid = false;
			} else {
				// validate to
				if (getValue(ContactFields.KEY_MAIL_RECIPIENT_TO) != null) {
					// The cast to List holds because the chain above rejected any non-List value.
					// Each element must be a FeedEntry forming a valid MailAddress, and the first
					// failure returns false at once.
					List recipientList = (List) getValue(ContactFields.KEY_MAIL_RECIPIENT_TO); 
					int count = recipientList.size();
					for (int i = 0; i < count; i++) {
						if (!(recipientList.get(i) instanceof FeedEntry)) {
							log
									.severe("recipientList.get(i) is invalid type or null");
							return false;
						}
						MailAddress ma = new MailAddress(
								(FeedEntry) recipientList.get(i));
						if (!ma.isValid()) {
							return false;
						}
					}
				}

				// validate cc
				if (getValue(ContactFields.KEY_MAIL_RECIPIENT_CC) != null) {
					// The CC list follows the same element rules as the TO list.
					List recipientList = (List) getValue(ContactFields.KEY_MAIL_RECIPIENT_CC);
					int count = recipientList.size();
					for (int i = 0; i < count; i++) {
						if (!(recipientList.get(i) instanceof FeedEntry)) {
							log
									.severe("recipientList.get(i) is invalid type or null");
							return false;
						}
						MailAddress ma = new MailAddress(
								(FeedEntry) recipientList.get(i));
						if (!ma.isValid()) {
							return false;
						}
					}
				}

				// validate bcc
				if (getValue(ContactFields.KEY_MAIL_RECIPIENT_BCC) != null) {
					List recipientList = (List) getValue(ContactFields.KEY_MAIL_RECIPIENT_BCC);
					int count = recipientList.size();
					for (int i = 0; i < count; i++) {
						if (!(recipientList.get(i) instanceof FeedEntry)) {
							log
									.severe("recipientList.get(i) is invalid type or null");
							return false;
						}
						MailAddress ma = new MailAddress(
								(FeedEntry) recipientList.get(i));
						if (!ma.isValid()) {
							return false;
						}
					}
				}

				// success up to this point
				valid = true;
			}

			// validate recipient info to
			if (valid && (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_TO) != null)) {
				// Each partial-sync check runs only while valid is still true, so the first
				// failing one decides the result. The casts hold because valid became true only
				// after the chain above rejected non-FeedEntry values for these keys.
				PartialSyncListInfo entry = new PartialSyncListInfo(
						(FeedEntry) getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_TO));
				valid = entry.isValid();
			}

			// validate recipient info cc
			if (valid && (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_CC) != null)) {
				PartialSyncListInfo entry = new PartialSyncListInfo(
						(FeedEntry) getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_CC));
				valid = entry.isValid();
			}

			// validate recipient info bcc
			if (valid && (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_BCC) != null)) {
				PartialSyncListInfo entry = new PartialSyncListInfo(
						(FeedEntry) getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_BCC));
				valid = entry.isValid();
			}

			// validate recipients
			if (valid && (getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_ALL) != null)) {
				PartialSyncListInfo entry = new PartialSyncListInfo(
						(FeedEntry) getValue(ContactFields.KEY_MAIL_RECIPIENT_INFO_ALL));
				valid = entry.isValid();
			}

			// validate body info
			if (valid && (getValue(ContactFields.KEY_MAIL_BODY_INFO) != null)) {
				// Body info is checked as PartialSyncDataInfo, while the recipient info entries
				// above use PartialSyncListInfo.
				PartialSyncDataInfo info = new PartialSyncDataInfo(
						(FeedEntry) getValue(ContactFields.KEY_MAIL_BODY_INFO));
				valid = info.isValid();
			}
		}

		// A failing super.validate reaches here as false without running any of the checks above.
		return valid;
	}
}
