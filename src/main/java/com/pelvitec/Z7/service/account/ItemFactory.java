package com.pelvitec.Z7.service.account;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.AttachmentWatcher;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ClientContextProvider;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A central class for creating {@link Z7Account} instances
 * based on the underlying item capabilities.
 * 
 *
 */
public class ItemFactory {

	/**
	 * Read on every createItem call, so config changes apply to the next account created.
	 */
	ClientContextProvider provider;

	// Pending entries keyed by account id.
	static private Map pendingMap = Collections.synchronizedMap(new HashMap());
    
	
	public ItemFactory(ClientContextProvider provider) {

		this.provider = provider;
	}
	
	/**
	 * Register an {@link EasSyncRequest} and {@link EasAccount} as a
	 * pending entry keyed by the account id.
	 * 
	 * @param account
	 * 		The account.
	 * @param request
	 * 		The request.
	 * 
	 */
	public static void register(EasAccount account, EasSyncRequest request) {
		
		// Keeps at most one entry per account id; a second register for the same account replaces
		// the first.
		pendingMap.put(account.accountId, new PendingEntry(account, request));
	}
	
	/**
	 * Removes an item from a pending list according to the specified item key.
	 * 
	 * @param key
	 * 		The item key to be removed.
	 * 
	 * @return
	 * 	A {@link PendingEntry} object.
	 */
	public static PendingEntry takePending(Integer key) {
		
		// Returns null when nothing is pending. Removal means each entry is handed out only once;
		// the key must be the boxed account id.
		return (PendingEntry)pendingMap.remove(key);
	}
	
	/**
	 * Creates a {@link Z7Account} based on the underlying capabilities.
	 * 
	 * @param doDBWork
	 * 		Passed on to the alternate account type.
	 * @param accountId
	 * 		Account this belongs under.
	 * @param mailboxId
	 * 		Mailbox this belongs under.
	 * @param flags
	 * 		Item flags.
	 * 
	 * @return
	 * 		The created account.
	 */
	public Z7Account createItem(boolean doDBWork, int accountId, int mailboxId, int flags) {
		
		Z7Account item = null;
			
		ClientContext clientContext = provider.getClientContext();
		
		// Alternate mode wins over the flags. doDBWork reaches only the alternate type; the other
		// two types always get true.
		if(clientContext.getServerConfig().isRelayless()) {
			item = new AttachmentWatcher(clientContext, doDBWork, accountId, mailboxId);
		} else if(isSpecialType(flags)) {
			item = new EasAccount(clientContext, true, accountId, mailboxId); 
		} else {
			item = new Z7Account(clientContext, true, accountId, mailboxId);
		}
        // Set after construction for every type, so kind always equals flags and providerId is
        // always -1.
        item.kind = flags;
        item.providerId = -1;

		return item;
	}

	
	/**
	 * Similar to the above method, but creates an item from known field values.
	 */
	public Z7Account createItem(String address, int accountId, int mailboxId, 
			boolean enabled, boolean syncSummary, String serverVersion,
			String userName, TransportAddress serverAddressArray, String password, String domain,
			byte defaultSyncInterval, String preferredDevice, int kind,
			String isp, long providerId, int cachedPort, int ssl, 
			boolean validated, boolean active, String Serverurl, int protocol,
			String MailServerPort, String ClientCertAlias) {
		Z7Account result;

		// Same selection order as the other createItem, with kind in place of flags.
		if (provider.getClientContext().getServerConfig().isRelayless()) {
			result = new AttachmentWatcher(address, accountId, mailboxId,
					enabled, syncSummary, serverVersion, userName,
					serverAddressArray, password, domain, defaultSyncInterval, preferredDevice, kind, 
					isp, providerId, cachedPort, ssl, validated, active, Serverurl, protocol, MailServerPort,
					ClientCertAlias);
		} else if (isSpecialType(kind)) {
			result = new EasAccount(address, accountId, mailboxId,
					enabled, syncSummary, serverVersion, userName,
					serverAddressArray, password, domain, defaultSyncInterval, preferredDevice, kind, 
					isp, providerId, cachedPort, ssl, validated, active, Serverurl, protocol, MailServerPort,
					ClientCertAlias);
		} else {
			result = new Z7Account(address, accountId, mailboxId,
					enabled, syncSummary, serverVersion, userName,
					serverAddressArray, password, domain, defaultSyncInterval, preferredDevice, kind, 
					isp, providerId, cachedPort, ssl, validated, active, Serverurl, protocol, MailServerPort,
					ClientCertAlias);
		}
		
		return result;		
	}
	
	private static boolean isSpecialType(int type) {
		
		// Only kind 8 selects EasAccount.
		return type == 8;
	}
}
