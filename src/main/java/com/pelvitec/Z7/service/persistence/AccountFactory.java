/*
 * Builds account objects of the right class and keeps a short-lived registry of temporary EAS
 * accounts. Both factory methods choose the same way: a relayless server setting always gives a
 * RelaylessEASAccount, otherwise scope 8 gives an EASAccount and any other scope a plain
 * Z7Account. The static registry pairs a temporary account with its RelayLoginNotificationInfo
 * under the account id, so a later step can fetch both exactly once.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.RelaylessEASAccount;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextHolder;
import com.pelvitec.transport.Z7TransportAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccountFactory
{
	/**
	 * container class that wraps accounts and RelayLoginNotificationInfo objects
	 */
	public static class RelayLoginNotificationInfoWrapper
	{
		/**
		 * Both fields are set only in the constructor, so a wrapper never changes after it is
		 * built.
		 */
		private EASAccount mEasAccount;
		private RelayLoginNotificationInfo mRelayLoginNotificationInfo;
		
		public RelayLoginNotificationInfoWrapper(
				EASAccount easAccount, 
				RelayLoginNotificationInfo relayLoginNotificationInfo)
		{
			mEasAccount = easAccount;
			mRelayLoginNotificationInfo = relayLoginNotificationInfo;
		}
		
		public EASAccount getEasAccount()
		{
			return mEasAccount;
		}
		
		public RelayLoginNotificationInfo getRelayLoginNotificationInfo()
		{
			return mRelayLoginNotificationInfo;
		}
	}
	
	/**
	 * Map of temporary account objects and associated RelayLoginNotificationInfo objects.
	 */
	private static Map<Integer, AccountFactory.RelayLoginNotificationInfoWrapper> sPendingAccounts =
			Collections.synchronizedMap(new HashMap<Integer, RelayLoginNotificationInfoWrapper>());

	/**
	 * Associate a temporary account and a RelayLoginNotificationInfo object with a
	 * (temporary) account ID.
	 */
	public static void preserveTempAccount(
			EASAccount easAccount, 
			RelayLoginNotificationInfo relayLoginNotificationInfo)
	{
		// Keyed by the account's m_id; a second call with the same id replaces the earlier pair.
		sPendingAccounts.put(
				easAccount.m_id,
				new RelayLoginNotificationInfoWrapper(easAccount, relayLoginNotificationInfo));
	}
	
	/**
	 * Get a temporary account and the RelayLoginNotificationInfo object associated
	 * with an account ID.
	 */
	public static RelayLoginNotificationInfoWrapper getTempAccount(Integer accountId)
	{
		// Removes as it reads, so each pair can be fetched once; a second call or an unknown id
		// gives null.
		return sPendingAccounts.remove(accountId);
	}
	
	ClientContextHolder m_contextHolder;
	
	public AccountFactory(ClientContextHolder clientContextHolder)
	{
		m_contextHolder = clientContextHolder;
	}
	
	/**
	 * onlineOnly reaches only the relayless account; the EAS and plain classes are always built
	 * with true in that position.
	 */
	public Z7Account getTempAccount(final boolean onlineOnly, final int id, final int authcred, final int scope){
        
	    final ClientContext context = m_contextHolder.getServiceContext();
	    
		Z7Account tempAccount = null;

			if (context.getServerSettings().isRelayless()) {
				tempAccount = new RelaylessEASAccount(context, onlineOnly, id, authcred);
			} else {
				if(isEasScope(scope))
				{
					tempAccount = new EASAccount(context, true, id, authcred);
				}
				else
				{
					tempAccount = new Z7Account(context, true, id, authcred);
				}
			}
		
		// The requested scope is applied after construction, and a record id of -1 marks the
		// account as one not loaded from a stored record.
		tempAccount.m_scope = scope;
        tempAccount.m_recordId = -1;
        return tempAccount;
	}

	public Z7Account getAccount(final String name, final int id, final int recordId, final boolean allowPasswordSave, 
			final boolean needsPasswordSave, final String username, final String password, final Z7TransportAddress endpoint, 
			final String email, final String enterprise, final byte status, final String logoId, 
			final int scope, final String url, final long lastsync, final int ispServerId, final int mode,
			final boolean certs, final boolean isExclusive, final String provName, final int clientId,
			final String amType, final String amName){
		
		final ClientContext context = m_contextHolder.getServiceContext();

		Z7Account dbaccount = null;

		// Rebuilds an account from stored fields; all three classes receive the same argument
		// list, so only the class choice varies.
		if (context.getServerSettings().isRelayless()) {
			dbaccount = new RelaylessEASAccount(name, id, recordId, allowPasswordSave,
					needsPasswordSave, username, password, endpoint, email, enterprise,
					status, logoId, scope, url, lastsync,
					ispServerId, mode,
					certs, isExclusive, provName, clientId,
					amType, amName
			);
		} else {
			if (isEasScope(scope))
			{
				dbaccount = new EASAccount(name, id, recordId, allowPasswordSave,
						needsPasswordSave, username, password, endpoint, email, enterprise,
						status, logoId, scope, url, lastsync,
						ispServerId, mode,
						certs, isExclusive, provName, clientId,
						amType, amName);
			} else {
				dbaccount = new Z7Account(name, id, recordId, allowPasswordSave,
						needsPasswordSave, username, password, endpoint, email, enterprise,
						status, logoId, scope, url, lastsync,
						ispServerId, mode,
						certs, isExclusive, provName, clientId,
						amType, amName);
				
			}
		}
		
		return dbaccount;
	}
	
	private static boolean isEasScope(final int scope)
	{
		// Scope 8 picks the EAS class; it is checked only when the server is not relayless.
		return scope == 8;
	}
}
