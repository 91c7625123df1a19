/*
 * Holds one contact detail (a phone number, e-mail address or IM handle) and the Intent used to
 * reach it. Each constructor fixes the mime type and then calls setupIntent, which chooses the
 * action and, for e-mail and IM, the data URI. Phone entries get their tel: or sms: URI only
 * later, from getSendIntent(int), which writes into the same Intent that getSendIntent() returns.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.pelvitec.Z7.common.contact.ImProtocolNames;

/**
 * Address book data entry (phone, e-mail or IM) together with the intent used to contact it.
 */
public class AddressBookDataEntry {

	private String data;
	private int protocolInt;
	private int phoneType;
	private String mimeType;
	private String authority;
	private String customProtocol;
	private Intent intent;
	
	public final static int TEL = 1;
	public final static int SMS = 2;
	
	/**
	 * Instantiates a new phone entry.
	 * @param data the data of the address book entry.
	 * @param phoneType the phone type of the entry
	 */
	public AddressBookDataEntry(String data, int phoneType) {
		
		this.data = data;
		this.phoneType = phoneType;
		mimeType = Phone.CONTENT_ITEM_TYPE;
		setupIntent();
	}
	
	public AddressBookDataEntry(String data, int protocolInt, String customProtocol) {
		
		this.data = data;
		this.protocolInt = protocolInt;
		// Only a custom protocol keeps customProtocol, and its name is also used directly as the
		// URI authority.
		if (this.protocolInt == Im.PROTOCOL_CUSTOM) {
			this.customProtocol = customProtocol;
			this.authority = customProtocol;
		} else {
			// A protocol number with no entry in the name table falls back to the Google Talk
			// entry.
			authority = (String) ImProtocolNames.protocolNames.get(this.protocolInt);
			if (authority == null)
				authority = (String) ImProtocolNames.protocolNames.get(Im.PROTOCOL_GOOGLE_TALK);
		}
		mimeType = Im.CONTENT_ITEM_TYPE;
		setupIntent();
	}
	
	public AddressBookDataEntry(String data, String mimeType) {
		
		this.data = data;
		this.mimeType = mimeType;
		setupIntent();
	}
	
	/**
	 * Must run after data, mimeType and authority are set, because the URIs are built from them; a
	 * mime type other than e-mail, IM or phone leaves an Intent with no action.
	 */
	private void setupIntent() {
		
		intent = new Intent();
		
		if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
			intent.setAction("com.valrevio.Z7.ACTION_SENDTO_EMAIL");
			intent.setData(Uri.parse("mailto:" + data));
		}else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
			intent.setAction(Intent.ACTION_SENDTO);
			Uri uri = Uri.parse("imto://" + authority + "/" + data);
			intent.setData(uri);
		} else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
			intent.setAction(Intent.ACTION_VIEW);
		}
	}

	public String getData() {
		return data;
	}
	
	public int getProtocolInt() {
		return protocolInt;
	}
	
	public String getAuthority() {
		return authority;
	}
	
	public String getCustomProtocol() {
		return customProtocol;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public int getPhoneType() {
		return phoneType;
	}
	
	public Intent getSendIntent() {
		return intent;
	}
	
	@Override
	public String toString() {
		return data;
	}
	
	/**
	 * Non-phone entries get null. Because the Intent is shared, the last TEL or SMS call decides
	 * the data that getSendIntent() also sees, and any other type leaves the earlier data in
	 * place.
	 */
	public Intent getSendIntent(int type) {
		
		if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
			if (type == TEL) {
				intent.setData(Uri.parse("tel:" + data));
			} else if (type == SMS) {
				intent.setData(Uri.parse("sms:" + data));
			}
		} else {
			return null;
		}
		return intent;
	}
}
