/*
 * Gives an email attachment its cache file for this account, named from the message's server id
 * and file name.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.calendar.sync.CacheFileProvider;

import java.io.File;

final class CacheFileFactory implements CacheFileProvider {

	private EasAccount service;

	public CacheFileFactory(EasAccount pService) {
		service = pService;
	}

	@Override
	public File cacheFileFor(EmailMessage entry, String fileName) {
		// For example, server id "5:12" with "a.pdf" gives the key "5:12_a.pdf".
		String serverKey = entry.getServerId()
				+ "_" + fileName;

		return Z7Helper.getAttachmentFileNamed(service.getSession()
				.getContext(), service.getAccountId(), serverKey);
	}

}
