package com.pelvitec.Z7.common.contact;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Wrapper class for address based actions that can be made.
 */
public class ContactAction {

    private String address;

    private String mimeType;

    private int type;

    private int imType;

    private String customLabel;

    private String protocolName;

    private Intent intent;

    /**
     * Creates new ContactAction based on <code>emailAddress</code> and <code>mimeType</code>.
     */
    public ContactAction(String emailAddress, String mimeType) {
	this.address = emailAddress;
	this.mimeType = mimeType;
	configureIntent();
    }

    /**
     * Creates new ContactAction based on <code>phoneNumber</code> and <code>type</code>.
     */
    public ContactAction(String phoneNumber, int type) {
	this.address = phoneNumber;
	this.type = type;
	// No data is set here; intentForAction adds the tel: or sms: URI.
	this.mimeType = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	configureIntent();
    }

    /**
     * Creates new ContactAction based on <code>imAddress</code>,
     * <code>imType</code> and <code>label</code>. <code>label</code> will be used as custom protocol
     * name for the IM protocol type {@link Im#PROTOCOL_CUSTOM}
     */
    public ContactAction(String imAddress, int imType, String label) {
	this.address = imAddress;
	this.imType = imType;

	if (this.imType == Im.PROTOCOL_CUSTOM) {
	    this.customLabel = label;
	    this.protocolName = label;
	} else {
	    // Unknown protocol values fall back to the gtalk name, so the URI always has a protocol.
	    this.protocolName = (String) ImProtocolNames.protocolNames
		    .get(this.imType);

	    if (this.protocolName == null)
		this.protocolName = (String) ImProtocolNames.protocolNames
			.get(Im.PROTOCOL_GOOGLE_TALK);
	}

	this.mimeType = CommonDataKinds.Im.CONTENT_ITEM_TYPE;
	configureIntent();
    }

    private void configureIntent() {
	intent = new Intent();

	// Mime types are compared case-insensitively.
	if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
	    intent.setAction("com.valrevio.Z7.ACTION_SENDTO_EMAIL");
	    intent.setData(Uri.parse("mailto:" + address));
	} else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
	    intent.setAction(Intent.ACTION_SENDTO);
	    Uri imUri = Uri.parse("imto://" + protocolName + "/" + address);
	    intent.setData(imUri);
	} else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
	    intent.setAction(Intent.ACTION_VIEW);
	}
    }

    public String getAddress() {
	return address;
    }

    public String getMimeType() {
	return mimeType;
    }

    public Intent getIntent() {
	return intent;
    }

    @Override
    public String toString() {
	return address;
    }

    /**
     * Returns the intent for a phone action: 1 calls, 2 sends a text.
     */
    public Intent intentForAction(int action) {
	// Returns null unless this is a phone action. The data is set on the same Intent that
	// getIntent returns, so each call replaces the previous URI. Other action values return it
	// unchanged.
	if (!Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType))
	    return null;

	if (action == 1) {
	    intent.setData(Uri.parse("tel:" + address));
	} else if (action == 2) {
	    intent.setData(Uri.parse("sms:" + address));
	}

	return intent;
    }
}
