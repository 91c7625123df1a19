/*
 * Builds a Z7EmailData by writing a draft's fields into its values map under fixed keys. The
 * setters skip null, leaving keys unset. setFromContentValues copies a whole ContentValues over
 * the map. Address removal rewrites the To or Cc string in place by parsing it as RFC 822
 * recipients. The same map backs both reads, such as the reply-all check, and the object returned
 * by toZ7EmailData.
 */
package com.pelvitec.Z7.api.pim;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.common.Z7EmailData;

public class EmailData {
    private Z7EmailData data;

    public EmailData() {
        data = new Z7EmailData();
    }

    /**
     * @hide
     */
    Z7EmailData toZ7EmailData() {
        return data;
    }

    public void setAccountId(Integer id) {
        if (id != null) {
            data.values.put("account_id", id);
        }
    }

    public void setSubject(String subject) {
        if (subject != null) {
            data.values.put("subject", subject);
        }
    }

    public void setBody(String body) {
        if (body != null) {
            data.values.put("body", body);
        }
    }

    public void setTo(String to) {
        if (to != null) {
            data.values.put("_to", to);
        }
    }

    public void setCc(String cc) {
        if (cc != null) {
            data.values.put("cc", cc);
        }
    }

    public void setBcc(String bcc) {
        if (bcc != null) {
            data.values.put("bcc", bcc);
        }
    }

    public void setOriginalAction(Integer action) {
        if (action != null) {
            data.values.put("org_action", action);
        }
    }
    
    public boolean originalActionIsReplyAll() {
        // If the key was never set, the result is false rather than an error.
        if (data.values.containsKey("org_action")) {
            // 2 is the reply-all action code
            return (data.values.getAsInteger("org_action").intValue() == 2);
        }
        
        return false;
    }

    public void setOriginalMessageId(Integer messageId) {
        if (messageId != null) {
            data.values.put("org_id", messageId);
        }
    }

    public void setHasAttachments(Boolean hasAttachments) {
        if (hasAttachments != null) {
            data.values.put("has_attachments", hasAttachments);
        }
    }

    public void setImportance(Integer importance) {
        if (importance != null) {
            data.values.put("importance", importance);
        }
    }
    
    public void removeAddressFromTo(String address) {
        removeAddressFromField("_to", address);
    }
    
    public void removeAddressFromCc(String address) {
        removeAddressFromField("cc", address);
    }
    
    /**
     * A field that was never set stays absent. A field that is present is written back even when
     * no address matched.
     */
    private void removeAddressFromField(String field, String address) {
        String addresses;
        if (data.values.containsKey(field)) {
            addresses = data.values.getAsString(field);
            addresses = removeAddress(addresses, address);
            data.values.put(field, addresses);
        }
    }
    
    private static String removeAddress(String addresses, String address) {
        // This substring pre-check is case-sensitive, so parsing runs only when the address
        // appears in exactly that case. A null list is returned as is.
        if (addresses == null || !addresses.contains(address)) {
            return addresses;
        }
        Rfc822Token[] ts = Rfc822Tokenizer.tokenize(addresses);
        Rfc822Tokenizer tzer = new Rfc822Tokenizer();
        StringBuffer sb = new StringBuffer(addresses.length());
        for (Rfc822Token t : ts) {
            if (!address.equalsIgnoreCase(t.getAddress())) {
                if (!TextUtils.isEmpty(t.getName())) {
                    sb.append(tzer.terminateToken(t.toString()));
                } else {
                    sb.append(tzer.terminateToken(t.getAddress()));
                }
            }
        }
        return sb.toString();
    }

    public void setFromContentValues(ContentValues values) {
        // Keys already present are overwritten. Unlike the setters, putAll also copies null
        // values.
        data.values.putAll(values);
    }
}
