/*
 * Builds an EmailData from one email cursor row in either the short PROJECTION or
 * PROJECTION_WITH_BODY shape, then loads attachments and the meeting row lazily through the
 * context's ContentResolver. For messages flagged with an unknown encoding, the subject and bodies
 * are re-decoded with a charset taken from the global encoding preference, or from the device
 * language when that preference is auto. Attachment lists are re-queried on every getAttachments
 * or getInlineAttachments call, while the calendar event is cached once found.
 */
package com.pelvitec.Z7.common.pim;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Meetings;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class EmailDataImpl implements EmailData {
	/**
	 * Maps a lower-case language code to the charset used when the preference is auto; unlisted
	 * languages fall back to UTF-8.
	 */
	private static HashMap CHARSET_BY_LANGUAGE = null;
	static {
		CHARSET_BY_LANGUAGE = new HashMap();
		CHARSET_BY_LANGUAGE.put("ko", "ks_c_5601-1987");	// Korean
		CHARSET_BY_LANGUAGE.put("zh", "big5");  			// Chinese
		CHARSET_BY_LANGUAGE.put("ja", "shift_jis");			// Japanese
	}

    /**
     * Sixteen columns, indices 0 to 15; the constructor reads them by position, so reordering them
     * breaks it.
     */
    final static String [] PROJECTION = {
    	"_id", "subject", 
    	"_from", "_to", "is_unread",
    	"delivery_time", "account_id", "has_attachments", "meet_state", "importance", "show_action", 
    	"missing_body", "folder_id", 
    	"unk_encoding",
    	"mesage_type",
    	"attachments_",
	};
    
    /**
     * The same first sixteen columns plus six more at indices 16 to 21; any cursor wider than
     * PROJECTION is read as this shape.
     */
    final static String [] PROJECTION_WITH_BODY = {
    	"_id", "subject", 
    	"_from", "_to", "is_unread",
    	"delivery_time", "account_id", "has_attachments", "meet_state", "importance", "show_action", 
    	"missing_body", "folder_id",
    	"unk_encoding",
    	"mesage_type",
    	"attachments_",
    	"reply_to", "cc", "bcc",
    	"body", "html_body", "missing_html_body"
    };


	private short attachmentFlags;
	private boolean unread;
	private String sender;
	private String subject;
	private Date deliveryTime;
	private String toAddress;
	private String ccAddress;
	private String bccAddress;
	private String replyTo;
	private boolean hasBody;
	private String body;
	private String htmlBody;
	private long id;
	private int accountId;
	private int calendarId;
	private int folderId;
	private int missingBody;
	private boolean unknownEncoding;
	private List attachments;
	private List inlineAttachments;
	private short messageType;
	private CalendarEvent calendarEvent;
	private final Context context;
	private int showAction;
	private int importance;
	private boolean hasHtmlBodyFlag;
	private boolean missingHtmlBody;

	public EmailDataImpl(Cursor cursor, Context context) {
		this.context = context;
		id = readId(cursor);
		subject = cursor.getString(1);
		sender = cursor.getString(2);
		toAddress = cursor.getString(3);
		unread = cursor.getInt(4) == 1;
		deliveryTime = new Date(cursor.getLong(5));
		accountId = cursor.getInt(6);
		// meet_state becomes calendarId, where -1 means no calendar event; has_attachments at
		// index 7 is not read.
		calendarId = cursor.getInt(8);
		importance = cursor.getInt(9);

		missingBody = cursor.getInt(11);
		folderId = cursor.getInt(12);
		// unknownEncoding must be set before the subject and body decoding below, because
		// decodeText and getEncoding both consult it.
		unknownEncoding = cursor.getInt(13) != 0;

		if (unknownEncoding)
			subject = decodeWithCharset(getEncoding(context), subject);
		
		Rfc822Token[] res = Rfc822Tokenizer.tokenize(sender == null ? "": sender);
		if (res.length > 0) {
			if (TextUtils.isEmpty(res[0].getName()))
				sender = res[0].getAddress();
			else
				sender = res[0].toString();
		}
		
		messageType = cursor.getShort(14);
		attachmentFlags = cursor.getShort(15);
		
		// the short projection carries no body columns
		if(cursor.getColumnCount() <= PROJECTION.length) {
			// showAction is read only for the short projection; with bodies it stays 0.
			showAction = cursor.getInt(10);
		} else {
			replyTo = cursor.getString(16);
			ccAddress = cursor.getString(17);
			bccAddress = cursor.getString(18);
			
			// A NULL body column leaves body null and hasBody false.
			hasBody = !cursor.isNull(19);
			if(hasBody) {
				this.body = decodeText(cursor.getString(19));
			}
			hasHtmlBodyFlag = !cursor.isNull(20);
			if(hasHtmlBodyFlag) {
				this.htmlBody = decodeText(cursor.getString(20));
			}
			missingHtmlBody = cursor.getInt(21) != 0;
		}
	}

	public static long readId(Cursor cursor) {
		return cursor.getLong(0);
	}
	
    @Override
	public long getId() {
    	return id;	
	}
    
    @Override
	public int getFolderId() {
		return folderId;
	}

	@Override
	public int getAccountId() {
		return accountId;
	}

	@Override
	public int getShowAction() {
		return showAction;
	}

	@Override
	public short getAttachmentCount() {
		if(attachments == null) {
			getAttachments();
		}		
		return (short) attachments.size();
	}
	
	@Override
	public boolean hasAttachments() {
		// Answers from the attachments_ flag column without querying the attachments table.
		return attachmentFlags != 0;
	}

	@Override
	public List getAttachments() {
		// The same list object is cleared and refilled on each call, so a list returned earlier
		// changes contents after the next call.
		if(attachments == null)
			attachments = new ArrayList();
		else
			attachments.clear();
		String[]  selArgs = new String[] {Long.toString(id)};
		// Regular attachments are those with no content_id; getInlineAttachments takes those that
		// have one.
		attachments.addAll(queryAttachments("email_id=? AND content_id IS NULL", selArgs)); 
		return attachments;
	}
	
	@Override
	public List getInlineAttachments() {
		if(inlineAttachments == null) {
			inlineAttachments = new ArrayList();
		} else {
			inlineAttachments.clear();
		}
		
		String[]  selArgs = new String[] {Long.toString(id)};
		inlineAttachments.addAll(queryAttachments("email_id=? AND content_id IS NOT NULL", selArgs)); 
		
		return inlineAttachments;
	}
	
	private List queryAttachments(String filter, String[] selArgs) {
		List result = new ArrayList();
		Cursor cur = null;
		
		try {
			// Rows come back ordered by pos ascending, and the cursor is closed in finally even if
			// building an Attachment throws.
			cur = context.getContentResolver().query(Attachments.attachmentsUri, 
					Attachment.PROJECTION, filter, selArgs, 
					"pos ASC");
			
			while(cur.moveToNext()) {
				Attachment att = new Attachment(cur);
				result.add(att);
			}
		}
		finally {
			if(cur != null)	cur.close();
		}
		
		return result;
	}
	
	@Override
	public Attachment getAttachment(long id) {
		// Searches the cached list and loads it only when absent, so an existing list is not
		// refreshed; gives null when no attachment has that id.
		if(attachments == null)
			getAttachments();
		Attachment result = null;
		for(Iterator i = attachments.iterator(); i.hasNext(); ) {
			Attachment a = (Attachment)i.next();
			if(a.getAttachmentId() == id) {
				result = a;
				break;
			}
		}
		return result;
	}

    @Override
	public int getImportance() {
    	return importance;
    }

    @Override
	public String getSender() {
    	return sender;
    }

    @Override
	public String getSubject() {
    	return subject;
    }
    
    @Override
	public boolean hasBody() {
    	return hasBody;
    }

    @Override
	public String getBody() {
    	return body;
    }
    
    @Override
	public boolean hasHtmlBody() {
    	return hasHtmlBodyFlag;
    }
    
    @Override
	public boolean isMissingHtmlBody() {
    	return missingHtmlBody;
    }
    
    @Override
	public String getHtmlBody() {
    	return htmlBody;
    }
    
    private String decodeText(String str) {
    	return str == null ? "" : (!unknownEncoding ? str : decodeWithCharset(getEncoding(context), str));
    }
    
    @Override
	public boolean isUnread() {
    	return unread;
    }
    
    @Override
	public Date getDeliveryTime() {
    	return deliveryTime;
    }
    
    @Override
	public int getMissingBodyFlag() {
    	return missingBody;
    }
    
    public String getEncoding(Context context) {
    	return !unknownEncoding ? "UTF-8" : getDefaultEncoding(context);
    } 
    
    @Override
	public String getAddress2(RecipientType type) {
		String address = null;
		switch(type) {
			case TO: address = toAddress; break;
			case CC: address = ccAddress; break;
			case BCC: address = bccAddress; break;
		}
		return address;
	}
	
    @Override
	public boolean hasAddress(RecipientType type) {
		// Null and empty both count as absent; the Cc and Bcc values are only filled from the body
		// projection.
		return !TextUtils.isEmpty(getAddress2(type));
	}
 	
    @Override
	public boolean hasCalendarEvent() {
		// This can turn false after getCalendarEvent finds no meeting row, since that lookup sets
		// calendarId to -1.
		return calendarId != -1;
	}
	
    @Override
	public CalendarEvent getCalendarEvent() {
		if(calendarEvent != null) {
			return calendarEvent;
		}
		if(calendarId == -1) {
			return null;
		}
		
		Cursor cur = null;
		try {
			// The meeting row is matched on its _id against this message's id; a found event is
			// cached, so later calls skip the query.
			cur = context.getContentResolver().query(Meetings.meetingsUri, CalendarEvent.PROJECTION, 
					"_id = ?", new String[] {String.valueOf(id)}, null);
			if(cur.moveToFirst()) {
				calendarEvent = new CalendarEvent(cur);
			} else {
				// no meeting row for this message
				calendarId = -1;
			}
		}
		finally {
			if(cur != null) {
				cur.close();				
			}
		}
		return calendarEvent;
	}

	private static String decodeWithCharset(String charset, String input) {
		if (TextUtils.isEmpty(input)) {
			return input;
		}

		Z7Logger.fine("EmailDataImpl", "Unknown encoding, applying " + charset);
		String ret = input;
		try {
			// The string is re-encoded with the platform default charset and those bytes are read
			// as the given charset; an unsupported name is logged and the input returned
			// unchanged.
			ret = new String(input.getBytes(), charset);
		} catch (UnsupportedEncodingException e) {
			Z7Logger.warning("EmailDataImpl", "Unsupported encoding: " + charset);
		}
		return ret;
	}

	private static String getDefaultEncoding(Context context) {
		String enc = PreferencesProvider.forGlobal(context).getString("pref_encoding", "UTF-8");
		// The preference defaults to UTF-8; the value auto defers to the device language.
		if ("auto".equals(enc)) {
			enc = getSystemCharset();
		}
		return enc;
	}
	
	public static String getSystemCharset() {
		// A ja locale maps to shift_jis if the runtime supports it, while en has no entry and
		// gives UTF-8.
		String charset = (String)CHARSET_BY_LANGUAGE.get(Locale.getDefault().getLanguage().toLowerCase());
		if (charset == null || !Charset.isSupported(charset)) {
			charset = "UTF-8"; 
		}
		return charset;
	}
	
	@Override
	public boolean isMeetingInvite() {
		return messageType == 6;
	}
}
