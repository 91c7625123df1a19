package com.pelvitec.Z7.service.triggers;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;

import java.io.IOException;

/**
 * Reuses logic for detecting triggers from SMS messages.
 */
public class SmsTriggerMatcher {

    /**
     * Tried in this order, and the first decoding that starts with the prefix wins.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "utf8", "utf16",
            "US-ASCII"};
    private final int accountId;
    private final String prefix;
    private final byte[] key;

    /**
     * A null prefix is rejected, because every match begins with a prefix check. The key is passed
     * to the decryptor as given.
     */
    SmsTriggerMatcher(int accountId, String prefix, byte[] key) {
        if (null == prefix) {
            throw new IllegalArgumentException("Can't have null prefix");
        }
        this.accountId = accountId;
        this.prefix = prefix;
        this.key = key;
    }

    /**
     * Returns null when there is no text, no framed payload, an I/O error, or an empty
     * deserialized entry. Other runtime exceptions reach the caller.
     */
    Trigger matchTrigger(SmsMessage m) {
        try {
            String contents = getMessageText(m);
            if (null == contents) {
                return null;
            }
            String encodedTrig = extractPayload(contents);
            if (encodedTrig != null) {
                TriggerDecoderStream triggerEnc = new TriggerDecoderStream(encodedTrig, key);
                try {
                    FeedEntry trigEntry = (FeedEntry) Serializer.read(triggerEnc);
                    if (trigEntry != null) {
                        return new Trigger(trigEntry, accountId);
                    }
                } finally {
                    // The decoder stream is closed on every path, including failed reads.
                    CommonUtils.closeQuietly(triggerEnc);
                }
            }
        } catch (IOException e) {
            // not a readable trigger
        }
        return null;
    }

    String getMessageText(SmsMessage m) {
        // Falls back to decoding the raw user data when the display body lacks the prefix
        String contents = m.getDisplayMessageBody();
        if (contents == null || !contents.startsWith(prefix)) {
            contents = decodeText(m.getUserData());
        }
        return contents;
    }

    /**
     * Returns null for null user data, or when no encoding produces text that starts with the
     * prefix. Encodings the platform does not support are skipped.
     */
    private String decodeText(byte[] userData) {
        String decodedString;
        if (userData == null) {
            decodedString = null;
        } else {
            decodedString = null;
            for (String encoding : ENCODINGS) {
                try {
                    String result = new String(userData, encoding);
                    if (result.startsWith(prefix)) {
                        decodedString = result;
                        break;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return decodedString;
    }

    /**
     * The prefix is stripped and the payload is unwrapped from "//SV...//VS" or "SV...VS". For
     * example, with prefix "P", "P//SVabc//VS" and "PSVabcVS" both give "abc". Any other framing
     * gives null.
     */
    private String extractPayload(String contents) {
        String to = null;
        if (!TextUtils.isEmpty(contents)) {
            // check for valid content
            if (contents.startsWith(prefix)) {
                // extract actual message
                if (contents.length() >= prefix.length()) {
                    contents = contents.substring(prefix.length());
                }
                if (contents.startsWith("//SV") && contents.endsWith("//VS")) {
                    to = contents.substring(4, contents.length() - 4);
                } else if (contents.startsWith("SV") && contents.endsWith("VS")) {
                    to = contents.substring(2, contents.length() - 2);
                }
            }
        }
        return to;
    }
}
