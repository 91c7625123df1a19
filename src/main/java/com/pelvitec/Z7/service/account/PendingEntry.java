/*
 * Pairs an EasAccount with its EasSyncRequest; ItemFactory.register stores these per account id
 * and takePending removes them.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasSyncRequest;

public class PendingEntry {

	private EasAccount item;
	private EasSyncRequest request;
			
	public PendingEntry(EasAccount account, EasSyncRequest s) {

		this.item = account;
		this.request = s;
	}

	public EasAccount getItem() {
	
		return item;
	}


	public EasSyncRequest getRequest() {
	
		return request;
	}
	
}
