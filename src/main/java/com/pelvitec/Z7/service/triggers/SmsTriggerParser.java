package com.pelvitec.Z7.service.triggers;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;

import java.io.IOException;
import java.io.InputStream;

public class SmsTriggerParser
{
	private static final String[] ENCODINGS = {
			"ISO-8859-1",
			"utf8",
			"utf16",
			"US-ASCII"
	};
	
	private final String m_prefix;
	private final int m_clientId;
	private final byte[] m_key;
	
	SmsTriggerParser(int clientId, String prefix, byte[] key) {
		if (prefix == null) {
			throw new IllegalArgumentException("Can't have null prefix");
		}
		
		m_clientId = clientId;
		m_prefix = prefix;
		m_key = key;
	}
	
	/**
	 * Returns null for every failure: content without the prefix, a payload without a recognised
	 * wrapper, an IOException while decoding, or a decode that yields null.
	 */
	Trigger parse(SmsMessage msg) {
		try {
			String messageContent = readMessageContent(msg);
			if (messageContent == null) {
				return null;
			}

			String payload = extractPayloadFromContent(messageContent);
			if (payload == null) {
				return null;
			}

			InputStream triggerDecoderStream = new TriggerDecoderStream(payload, m_key);
			try {
				FeedEntry triggerData = (FeedEntry)Serializer.decode(triggerDecoderStream);
				if (triggerData != null) {
					return new Trigger(triggerData, m_clientId);
				}
			} finally {
				// The stream is closed even when decoding throws.
				CommonUtils.closeQuietly(triggerDecoderStream);
			}
		} catch (IOException e) {
		}

		return null;
	}

	String readMessageContent(SmsMessage msg) {
		String result = msg.getDisplayMessageBody();
		// The display body is trusted only if it already starts with the prefix. Otherwise the raw
		// user data is decoded again.
		if ((result == null) || (!result.startsWith(m_prefix))) {
			result = guessMessageEncoding(msg.getUserData());
		}

		return result;
	}

	private String guessMessageEncoding(byte[] userDataBytes) {
		String userData = null;

		if (userDataBytes != null) {
			// Encodings are tried in array order, and the first decoding that starts with the
			// prefix wins. An encoding the platform rejects is skipped.
			for (String encoding:ENCODINGS) {
				try {
					userData = new String(userDataBytes, encoding);
					if (userData.startsWith(m_prefix)) {
						return userData;
					}
				} catch (Exception e) {
				}
			}
			// Reset so that a decoding without the prefix is never returned.
			userData = null;
		}

		return userData;
	}

	private String extractPayloadFromContent(String content) {
		String s;
		if (TextUtils.isEmpty(content)) {
			s = null;
		}
		else if (!content.startsWith(m_prefix)) {
			s = null;
		}
		else {
			String triggerContent = content.substring(m_prefix.length());

			// payload is wrapped either in "//SV" ... "//VS" or in "SV" ... "VS"
			if (triggerContent.startsWith("//SV") && triggerContent.endsWith("//VS")) {
				s = triggerContent.substring(4, triggerContent.length() - 4);
			}
			else if (triggerContent.startsWith("SV") && triggerContent.endsWith("VS")) {
				s = triggerContent.substring(2, triggerContent.length() - 2);
			}
			else {
				s = null;
			}
		}

		return s;
	}
}
