package com.pelvitec.mail.service.eas;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailAddressParser;

import java.util.ArrayList;

/**
 * Keeps only tokens whose address is non-empty and passes isValidAddress. An empty display name
 * becomes null.
 */
public class AddressParser implements EmailAddressParser {
	private static final EmailAddress[] EMPTY_ADDRESSES = {};

	@Override
	public EmailAddress[] parse(String addrStr) {		
		// If strings are null or empty, just return empty array
		if (TextUtils.isEmpty(addrStr)) {
			// A zero-length array cannot be altered, so one shared instance serves every empty
			// input.
			return EMPTY_ADDRESSES;
		}
		
		// Harness android to parse the string from which the object will be built
		Rfc822Token tokens[] = Rfc822Tokenizer.tokenize(addrStr);
		ArrayList<EmailAddress> addrs = new ArrayList<EmailAddress>();
		for (Rfc822Token t : tokens) {
			String address = t.getAddress();
			if (TextUtils.isEmpty(address)) {
				continue;
			}
			if (!AddressParser.isValidAddress(address)) {
				continue;
			}
				
			String name = t.getName(); 
			if (TextUtils.isEmpty(name)) {
				name = null;
			}
			addrs.add(new EmailAddress(
					address,
					name
					));
		}
		return addrs.toArray(new EmailAddress[0]);
	}
	
	//Validate if the given address is valid or not
	static boolean isValidAddress(String emailAddr) {
		
		int len = emailAddr.length();
		int atInd = emailAddr.indexOf('@');
		int atLast = emailAddr.lastIndexOf('@');
		
		int domainFirst = emailAddr.indexOf('.', atLast + 1); 
		int sstlLast = emailAddr.lastIndexOf('.'); 
		
		return atInd > 0 &&
				atInd == atLast &&
				atLast + 1 < domainFirst &&
				domainFirst <= sstlLast &&
				sstlLast < len - 1;
	}	
}
