/*
 * Implements the service side of the common IPC interface. Most calls first resolve the calling
 * client's ClientContext through getSession(), which requires a client id, and then hand the work
 * to that session's account handler, task manager, task executor or connection manager. Account
 * creation queues a cleanup of status-0 rows and checks the accounts content provider for
 * duplicates before it submits. Connector listing is a chain: registerIds schedules a 100 ms delay
 * task, ConnectorFetchCallback then calls submitConnectorFetch, and handleConnectorsResponse
 * filters and caches the returned lists before answering the caller. Settings updates write
 * preferences, push values into setting mediators, commit the preferences and then send the
 * touched mediators to the engine.
 */
package com.pelvitec.Z7.service;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7CallbackFilter;
import com.pelvitec.Z7.common.Z7CommonStub;
import com.pelvitec.Z7.common.Z7Preference;
import com.pelvitec.Z7.common.Z7ServiceCallbackIface;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.provisioning.ConnectorParser;
import com.pelvitec.Z7.service.provisioning.InvitationParser;
import com.pelvitec.Z7.service.provisioning.MigratedAccountParser;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.SettingsRegistry;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ConnectorData;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.setting.SettingValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The Z7CommonService implementation that provides an implementation of the common Z7 interface to the service.
 */

public class CommonAdapter extends Z7CommonStub {

    /**
     * Scopes 0, 1, 2, 3 and 8 count as email accounts. isEmailScope tests membership, mapScopes
     * adds this list for any request scope it does not map otherwise, and findStagedConnector uses
     * it as the cache key for staged connectors.
     */
    @SuppressWarnings("boxing")
    public static final List emailScopes = Arrays.asList((Integer) 0, (Integer) 1, (Integer) 2, (Integer) 3, (Integer) 8);
    
    /**
     * Added by mapScopes for request scope 2.
     */
    @SuppressWarnings("boxing")
    public static final List scopes5 = Arrays.asList((Integer) 5);
    
    /**
     * Added by mapScopes for request scope 3.
     */
    @SuppressWarnings("boxing")
    public static final List scopes7 = Arrays.asList((Integer) 7);
    
    /**
     * Added by mapScopes for request scope 4.
     */
    @SuppressWarnings("boxing")
    public static final List scopes6 = Arrays.asList((Integer) 6);
    
    /**
     * These are shared instances whose causes are set once in the static block below. initCause
     * may be called only once per Throwable, so their causes must not be set anywhere else.
     * getValidationState refills the stack trace of connectionManagerNotReady before it throws it.
     */
    protected static final RemoteException accountIdNotFound = new RemoteException();
    protected static final RemoteException accountNotInitialized = new RemoteException();
    protected static final RemoteException connectionManagerNotReady = new RemoteException();
    protected static final RemoteException serviceNotReady = new RemoteException();
    
    static {
        accountIdNotFound.initCause(new Exception("account id not found"));
        accountNotInitialized.initCause(new Exception("account not initialized"));
        connectionManagerNotReady.initCause(new Exception("connection manager not yet initialized"));
        serviceNotReady.initCause(new Exception("service is not yet initialized"));
        
    }

    final AppContext context;
	final ServiceManager serviceManager;
	/**
	 * Passed to LogFileHelper in fetchValue.
	 */
	private Z7Service service;
	/**
	 * Supplies the calling client id and the account ownership check used by the IPC entry points.
	 */
	private ClientConfigManager clientConfigManager;
	
	public CommonAdapter(AppContext context, ServiceManager serviceManager, Z7Service service, ClientConfigManager clientConfigManager) {
		this.context = context;
		this.serviceManager = serviceManager;
		this.service = service;
		this.clientConfigManager = clientConfigManager;
	}
	
	/**
	 * Every session-bound entry point goes through here, so the caller-id requirement is checked
	 * before any session is looked up.
	 */
	private ClientContext getSession() {
	    clientConfigManager.requireClientId();
	    return serviceManager.getClientContext(clientConfigManager.getCallingClientId());
	}
	
	
	public void destroy() {
    	Z7Logger.finest("Z7CommonAdapter", "onDestory.");
	}
	
	@Override
	public void registerCallbackWithFilter(Z7ServiceCallbackIface callback, Z7CallbackFilter filter)
			throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "registerCallback cb="+callback);
		
		// The callback is stored under the calling client's id, so that id is required first. A
		// null callback is ignored without an error.
		clientConfigManager.requireClientId();
		if (callback != null)
			context.getCallbackSender().registerCallback(callback, filter, clientConfigManager.getCallingClientId());
	}

	@Override
	public void registerCallback(Z7ServiceCallbackIface callback) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "unregisterCallbackCallback cb="+callback);
		
		clientConfigManager.requireClientId();
		if (callback != null)
			context.getCallbackSender().unregisterCallback(callback, clientConfigManager.getCallingClientId());
	}
	
    /**
     * Builds a log string for a bundle and prints the value under the key "password" as stars. A
     * null bundle is described as "null". Entries appear in keySet order.
     */
    private static String describeBundle(Bundle args) {
        String str = null;
        if (args == null) {
            str = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String key : args.keySet()) {
                sb.append('[');
                sb.append(key);
                sb.append('=');
                final String sensitive = "password";
                if (key.equals(sensitive))
                    sb.append("***");
                else
                    sb.append(args.get(key));
                sb.append(']');
            }
            sb.append(')');
            str = sb.toString();
        }

        return str;
    }
	
	/**
	 * Starts creating a new account for the caller from the login bundle. It returns the account
	 * handler's token, or -1 when a duplicate is found.
	 */
	@Override
	public int sendRequest(Bundle params) throws RemoteException {
	    CommonUtils.logIpc("Z7CommonAdapter", "addAccount params=" + describeBundle(params));

        final ClientContext account = getSession();
		
        // scope stays -1 when the bundle has no "account_scope". Since -1 is neither 8 nor an
        // email scope, such requests skip both duplicate checks below.
        int scope = -1;
        String am_type = null;
        if (params != null) {
            if (params.containsKey("account_scope"))
                scope = params.getInt("account_scope");

            am_type = params.getString("am_type");
            // am_type is taken out of the bundle before setLoginExtras stores the remaining
            // parameters on the account.
            params.remove("am_type");
        }
        
		// cleanup old accounts from the database
		ClientConfigManager.runAsSelf(new CleanupTask(this, account));
		
		// The cleanup is handed to runAsSelf before the new account exists, so the new account is
		// not among the rows it looks at.
		Z7Account new_account = account.createAccount(scope);
		new_account.accountType = am_type;
		
		if (am_type != null) {
		    account.clearAuthority(am_type);
		}
		
		new_account.setLoginExtras(params);
		
		if (params != null && params.containsKey("email"))
		    new_account.email = params.getString("email");
		
		// user_name may be null. String.valueOf then yields the text "null", which becomes the
		// escaped user name in the queries below.
		String user_name = (params != null) ? params.getString("username") : null;
		String host = null;
		// host is the host part of the "url" parameter. It stays null without a url, and
		// hasAccountForHost then treats any matching email-scope row as a duplicate.
		if(params != null && params.containsKey("url")) {
		    host = Uri.parse(params.getString("url")).getHost();
		}
		
		// Scope 8 requests are compared with every row that has the same user name, ignoring case
		// through LOWER. Email-scope requests are compared only with scope 8 rows. In both cases
		// hasAccountForHost decides by each row's scope, status and host.
		if (8 == scope) {
		    // check scope 8 accounts for duplicates based on user name only
		    if (hasAccountForHost("LOWER(user_name)=LOWER(" + DatabaseUtils.sqlEscapeString(String.valueOf(user_name)) + ")", host)) {
		        // account already exists -> deny
		        return -1;
		    }
		} else if (isEmailScope(scope)) {
		    // check email accounts against existing scope 8 accounts with the same user name
		    if (hasAccountForHost("LOWER(user_name)=LOWER(" + DatabaseUtils.sqlEscapeString(String.valueOf(user_name)) + ")" +
		            "AND scope=8", host)) {
		        // account already exists -> deny
		        return -1;
		    }
		}
		
		// AddAccountResponder reports to the calling client's callbacks. The returned int is
		// whatever submitConnector yields.
		return account.getAccountHandler().submitConnector(new_account, new AddAccountResponder(context.getCallbackSender(), account.getClientId()));
	}
	
	/**
	 * Deletes from the session's account cache each account whose provider row has status 0. Rows
	 * are matched through their account_id column, not _id.
	 */
	void removeNullStateAccounts(final ClientContext account)
	{
        // cleanup old accounts from the database
        final String[] projection = new String[] { "_id", "account_id" };
      
        final Cursor cu = context.getContext().getContentResolver().query(Accounts.accountsUri,
                projection, "status = 0", null, null);

        if (cu != null)
        {
            AccountCache list = account.getAccountList();
            // The cache is reloaded only when at least one status-0 row exists, so getItemById
            // searches current accounts before anything is deleted.
            if (cu.getCount() > 0)
                list.reloadAccounts();

            try {
                while (cu.moveToNext()) {
                    
                    // Column 1 of the projection is account_id.
                    int id = cu.getInt(1);               
                    Z7Account zc = list.getItemById(id);
                    
                    // A row with no cached account is skipped.
                    if (zc != null) 
                    {
                        Z7Logger.warning("Z7CommonAdapter", "Remove null-state account: " + id);
                        list.deleteAccount(zc);
                    }
                }
                     
            } catch (Exception e) {
                // ignore
            } finally {
                // The cursor is closed even when a lookup or a deletion throws. Such an exception
                // silently ends the loop.
                cu.close();
            }
        }
	}

	/**
	 * Runs the given WHERE clause against the accounts provider and returns true once a row counts
	 * as a duplicate. Rows with status 5 are skipped, and only email-scope rows count. Such a row
	 * matches when host is null or when its url has the same host, ignoring case. Example: host
	 * "mail.a" and a scope 1 row whose url host is "MAIL.A" give true, but the same row at status
	 * 5 gives false.
	 */
	private boolean hasAccountForHost(String user_name_query, String host) {
	    final String[] projection = new String[] { 
	            "_id", 
	            "url",
	            "scope",
	            "status"
	    };
	    final Cursor cu = context.getContext().getContentResolver().query(Accounts.accountsUri,
	            projection, user_name_query, null, null);
	    if (cu != null) {
	        try {
	            if (cu.getCount() > 0) {
	                while (cu.moveToNext()) {
	                    String url = cu.getString(1);
	                    int scope = cu.getInt(2);
	                    int state = cu.getInt(3);
	                    // accounts with status 5 do not count as duplicates
	                    if (5 == state)
	                        continue;
	                    if (isEmailScope(scope)) { 
	                        if (Z7Logger.isLoggable(Level.WARNING)) {
	                            Z7Logger.log(Level.WARNING, "Z7CommonAdapter", "found another Email account: url="+url+", scope="+scope);
	                        }
	                        // check the host
	                        if (null == host) {
	                            // host is not specified, e.g. we do not know if it is the same existing account we have,
	                            // assume yes, it is, i.e. deny the duplicate
	                            if (Z7Logger.isLoggable(Level.WARNING)) {
	                                Z7Logger.log(Level.WARNING, "Z7CommonAdapter", "account already provisioned because host=NULL");
	                            }
	                            return true;
	                        }
	                        // A null url, or a url without a host, never matches a given host.
	                        if (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
	                            // account exists
	                            if (Z7Logger.isLoggable(Level.WARNING)) {
	                                Z7Logger.log(Level.WARNING, "Z7CommonAdapter", "account already provisioned with "+url);
	                            }                                    
	                            return true;
	                        }
	                    }
	                }
	            }
	        } finally {
	            cu.close();
	        }
	    }
	    return false;
	}

    /**
     * A linear search of emailScopes, with each Integer unboxed for the comparison. For example, 8
     * gives true and 5 gives false.
     */
    private boolean isEmailScope(int scope) {
        for (Integer i : (List<Integer>) emailScopes) {
            if (scope == i) 
                return true;
        }
        return false;
    }

    /**
     * Submits URL validation for the caller and returns the validation token. The url is written
     * into field 24 of a connector template, which then goes to validateUrl. Throws when no staged
     * connector is cached and the server config is not relayless.
     */
    @Override
	public int getStatus(String url) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "submitValidateUrlTask url="+url);
		
		final ClientContext account = getSession();
		
		FeedEntry templ = findStagedConnector();
		// Only a relay validates against a staged connector; a relayless engine starts from an empty one.
		if (templ == null && !account.getServerConfig().isRelayless()) {
			RemoteException ex2 = new RemoteException();
			ex2.initCause(new Exception("submitValidateUrlTask can't get connector"));
			throw ex2;
		} else
			if (templ == null)
				templ = new FeedEntry();

		templ.putString(24, url);

		int result = account.getAccountHandler().validateUrl(templ, new AddAccountResponder(context.getCallbackSender(), account.getClientId()));
		
		Z7Logger.info("Z7CommonAdapter", "Validate URL submitted. "+url+" Token:"+result);
		
		return result;
	}
	
	/**
	 * Cancels the caller's task with this id. The cancel result is only logged and is not
	 * returned.
	 */
	@Override
	public void cancelAccount(int taskId) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "cancelTask taskId="+taskId);
		final ClientContext account = getSession();
		Z7Logger.finest("Z7CommonAdapter", "cancelling task "+account.getTaskManager().cancelTask(taskId));
	}

	@Override
	public void updateResources(List resources) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "downloadResourceData");
		final ClientContext account = getSession();
		// The session's resource handler resolves the list, and nothing is returned to the caller.
		account.getResourceHandler().resolveResources(resources);
	}

	/**
	 * Maps the requested scopes and schedules the delayed connector fetch, then returns
	 * Result.OK's code. It returns Result.EMPTY_REQUEST's code instead when mapping yields
	 * nothing, as for a null or empty array. When the session has no accounts yet, an upgrade
	 * check is started as well, and upgradeCallback reports its failure.
	 */
	@Override
    public int registerIds(int[] scopes, final AvailableConnectorsCallback callback)
            throws RemoteException {
        CommonUtils.logIpc("Z7CommonAdapter", "getAvailableConnectors params=" + Arrays.toString(scopes));

        final ClientContext account = getSession();

        final List resources = CommonAdapter.mapScopes(scopes);

        if (resources.isEmpty()) {
            return Result.EMPTY_REQUEST.getCode();
        } else {
            scheduleConnectorFetch(account, resources, callback);

            AccountCache list = account.getAccountList();
            // A null account cache skips the upgrade check.
            if (list != null && list.getAccountCount() == 0)
                account.getTaskExecutor().checkForUpgrade(true, false, true, account.getServerConfig(), upgradeCallback);
            
            return Result.OK.getCode();
        }
    }
	
    /**
     * Schedules a TIMEOUT task 100 ms out, carrying the resource list as parameter 1. Its
     * callback, ConnectorFetchCallback, performs the real fetch. The timeout task's type is given
     * the fetch's priority.
     */
    private void scheduleConnectorFetch(ClientContext account, final List resources,
            final AvailableConnectorsCallback callback) {
        SDTask timeoutTask = new SDTask(SdTaskType.TIMEOUT, null);
        timeoutTask.getType().priority = SdTaskType.GET_AVAILABLE_CONNECTORS.priority;
        int accountId = account.getClientId();
        timeoutTask.setCallback(new ConnectorFetchCallback(this, accountId, callback, resources));
        timeoutTask.setParameter(1, resources);
        account.getTaskManager().submitDelayed(timeoutTask, 100L);  // wait for 100 ms before hitting the network
    }

	/**
	 * Submits the GET_AVAILABLE_CONNECTORS task with the resource list to the session's task
	 * executor, and ConnectorsTaskCallback receives the outcome. ConnectorFetchCallback calls this
	 * once the delay has passed.
	 */
	final void submitConnectorFetch(final ClientContext account, final List resources,
            final AvailableConnectorsCallback callback) {
        final int accountId = account.getClientId();
        
        SDTask task = new SDTask(SdTaskType.GET_AVAILABLE_CONNECTORS, null);
        task.setCallback(new ConnectorsTaskCallback(this, callback, accountId, resources));
        task.setFlags(3);
        account.getTaskExecutor().submitTask(task, true, resources);
        Z7Logger.finest("Z7CommonAdapter", "Task submitted: "+task.getId());
    }
	
    /**
     * A single listener shared by both checkForUpgrade calls in this class. It reports failed
     * checks to clients.
     */
    private final SearchListener upgradeCallback = new UpgradeCheckCallback(this);
    
    /**
     * Builds the caller's ConnectorsResponse from a fetch result, in which field 36 holds the
     * connectors and field 27 the staged accounts. The first connector whose field 49 equals
     * "mylife" is dropped. processConnectorLists then filters the staged list in place and caches
     * both lists, and the filtered lists are parsed and passed to callback.onResult.
     */
    void handleConnectorsResponse(int accountId, List resources, AvailableConnectorsCallback callback, FeedEntry result) throws RemoteException 
    {
    	List feedConnectors = result.getList(36);
    	final List stagedAccounts = result.getList(27);
        
        for (FeedEntry e : (List<FeedEntry>) feedConnectors)
        {
            if ("mylife".equals(e.getString(49))) {
                feedConnectors.remove(e);
                // Breaking right after remove stops the for-each loop from continuing over the
                // changed list, so only the first match is removed.
                break;
            }
        }
        
        processConnectorLists(accountId, resources, feedConnectors, stagedAccounts);
        
        List connectors = ConnectorParser.parseConnectors(feedConnectors);
        List invitations = InvitationParser.parseInvitations(stagedAccounts);
        
        ConnectorsResponse response = new ConnectorsResponse(connectors, invitations);
        callback.onResult(response);
    }

    /**
     * Filters the staged list in place and stores both lists in the account cache of accountId's
     * session, keyed by resources. The first pass runs only when a scope 1 account exists, and it
     * drops staged entries of service type 1. The second pass drops type 8 entries that lack field
     * 60 or field 20.
     */
    private void processConnectorLists(int accountId, List resources, final List feedConnectors,
            final List stagedAccounts)
    {
        Z7Logger.info("Z7CommonAdapter", "Connectors list received: " + feedConnectors);
        Z7Logger.info("Z7CommonAdapter", "Staged accounts: " + stagedAccounts);
    	
    	// If an EE account (scope 1) is already provisioned, drop the staged accounts of service type 1.
    	final String[] projection = new String[] { "scope" };
    	final Cursor cu = context.getContext().getContentResolver().query(
    		        Accounts.accountCountUri, projection, "scope=1", null, null);
    	if (cu != null) {
    		try {
    			// The count query returns the count in its first column, and an empty cursor
    			// counts as zero.
    			long numberOfExchangeAccounts = cu.moveToFirst() ? cu.getLong(0 /* only projection column */) : 0;
    			Z7Logger.fine("Z7CommonAdapter", "EE provisioned?" + numberOfExchangeAccounts);
    			if (0 != numberOfExchangeAccounts) {
    				if (stagedAccounts != null) {
    					final int c = stagedAccounts.size();
    					// Walking the indices backwards keeps remove(i) from shifting entries that
    					// have not been visited yet.
    					for (int i = c - 1; i >= 0; --i) {
    						FeedEntry entry = (FeedEntry) stagedAccounts.get(i);
    						// Field 10 defaults to 1 here, so entries without a service type are
    						// removed as well.
    						if (entry.getShort(10, (short) 1) == 1)
    							stagedAccounts.remove(i);
    					}
    				}
    			}
    		} finally {
    			cu.close();
    		}
    	}        	
    	
    	if (stagedAccounts != null){
    		final int c = stagedAccounts.size();
    		for (int i = c - 1; i >= 0; --i) {
    			FeedEntry entry = (FeedEntry) stagedAccounts.get(i);
    			// The default here is -1, so an entry without a service type is never treated as
    			// type 8.
    			if (entry.getShort(10, (short) -1) == 
    				                       8) {
    				if((entry.getValue(60) == null) || (entry.getValue(20)==null)){
    					Z7Logger.severe("Z7CommonAdapter", "EAS staged account is corrupted : "+entry);
    					stagedAccounts.remove(i);
    				}
    			}
    		}
        }    	
    
        ConnectorData conn_data = new ConnectorData(feedConnectors, stagedAccounts);
        // The session is found by the client id captured when the fetch was requested, not through
        // getSession().
        ClientContext subject = serviceManager.getClientContext(accountId);
        AccountCache list = subject.getAccountList();
        // hand the connector and staged account lists to the account cache
        list.cacheSettings(resources, conn_data);
        
        if (stagedAccounts != null) {
            Z7Logger.finest("Z7CommonAdapter", "staged accounts :" + stagedAccounts.size() + " ," + stagedAccounts);
        } else {
        	Z7Logger.finest("Z7CommonAdapter", "no staged accounts.");
        }
    }

	@Override
	public void registerListener(String value, String login, final MigrationInfoCallback callback) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "getMigrationInfo");
		final ClientContext account = getSession();
		final int accountId = account.getClientId();
		// Submit FeedManager task and set callback that converts the result.
		SDTask task = new SDTask(SdTaskType.GET_MIGRATION_INFORMATION, null);

		task.setParameter(1, value);
		task.setParameter(2, login);

		task.setCallback(new ProvisioningTaskCallback(this, accountId, callback));
        task.setFlags(3);
        account.getTaskManager().submitDelayed(task, 100L);
        Z7Logger.finest("Z7CommonAdapter", "Task submitted: "+task.getId());
	}	

    /**
     * Field 24 of the result holds the list that MigratedAccountParser turns into the response.
     */
    void handleMigrationInfo(int accountId, MigrationInfoCallback callback, FeedEntry result) throws RemoteException {
        // parse the result and pass it to the listener
        List aids = result.getList(24);
        List accounts = MigratedAccountParser.parseMigratedAccounts(aids);
        MigrationInfoResponse response = new MigrationInfoResponse(accounts);
        callback.onResult(response);
    }

	/**
	 * Returns the first cached connector entry with service type 0, 1, 3 or 8, if any.
	 */
	private FeedEntry findStagedConnector()
	{
		final ClientContext account = getSession();
		final AccountCache zcl = account.getAccountList();
		
		// Staged connectors are cached under the email scopes. A missing cache entry or entry list
		// yields null.
		final ConnectorData data = zcl.getCachedSettings(emailScopes);
		if (data != null) {
			final List connectors = data.getEntries();
			if(connectors != null){
				for (Iterator i = connectors.listIterator(); i.hasNext();) 
				{
					FeedEntry item = (FeedEntry) i.next();
	
					// The default of 1 means an entry without field 10 is returned.
					short service_type = item.getShort(10, (short) 1);
					switch (service_type) {
					case 0:
					case 1:
					case 3:
					case 8:
						return item;
					default:
						break;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Maps the given connector scopes to the scope lists used for the connector query.
	 * 
	 * @param scopes the requested connector scopes.
	 * @return the corresponding scope values.
	 */
	private static List mapScopes(int[] scopes)
	{
		// Each requested scope appends its list, in request order and with repeats kept. Scope 3
		// adds 7, 2 adds 5, 4 adds 6, and anything else adds the five email scopes. For example,
		// {3, 0} gives [7, 0, 1, 2, 3, 8], and {0, 1} gives the email scopes twice.
		final ArrayList res = new ArrayList();
		
		if (scopes != null && scopes.length > 0) {
			final int scp[] = scopes;
			final int i = scp.length;
			for (int k = 0; k < i; k++) {
				final int scope = scp[k];

				switch (scope) {
				case 3:
					res.addAll(CommonAdapter.scopes7);
					break;
				case 2:
					res.addAll(CommonAdapter.scopes5);
					break;
				case 4:
					res.addAll(CommonAdapter.scopes6);
					break;
				default:
					res.addAll(CommonAdapter.emailScopes);
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Starts an upgrade check with the caller's two flags and returns checkForUpgrade's value.
	 * upgradeCallback reports failures.
	 */
	@Override
	public int configure(boolean isSilent, boolean isForceConnect) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "checkForUpgrade isSilent:"+isSilent+ " isForceConnect:"+isForceConnect);
		
		final ClientContext account = getSession();
		return account.getTaskExecutor().checkForUpgrade(true, isSilent, isForceConnect, account.getServerConfig(), upgradeCallback);
	}

	/**
	 * Submits a DOWNLOAD_NEXT_UPGRADE_PIECE task and returns its id at once.
	 * UpgradeDownloadCallback receives the outcome.
	 */
	@Override
	public int getState() throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "upgradeDownload");
		
		final ClientContext account = getSession();
		SDTask task = new SDTask(SdTaskType.DOWNLOAD_NEXT_UPGRADE_PIECE, null);
		task.setFlags(3);
		task.setCallback(new UpgradeDownloadCallback(this, account));
		account.getTaskManager().submit(task);
		return task.getId();
	}

	@Override
	public void reportError(int logLevel) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "setLogLevel logLevel="+logLevel);
		
		clientConfigManager.requireClientId();
		// The level goes to the static Z7Logger.setLogLevel, and no session is involved.
		Z7Logger.setLogLevel(logLevel);
	}

	/**
	 * Answers from the connection manager's relay registration. Throws connectionManagerNotReady
	 * while the session has no connection manager.
	 */
	@Override
	public boolean isActive() throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "isNetworkAvailable()");
		
		clientConfigManager.requireClientId();
		return getValidationState().isRelayRegistered();
	}

	@Override
	public boolean isReady() throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "isMsisdnValidationBlocked()");
		
		final ClientContext account = getSession();
		final ClientConnectionManager store = account.getConnectionManager();
		// Unlike the methods that use getValidationState, a missing connection manager yields
		// false here rather than an exception.
		return (store == null) ? false : store.isValidationBlocked();
	}

	@Override
	public boolean isSynced() throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "retryMsisdnValidation");
		
		clientConfigManager.requireClientId();
		// This and isPaused fail with connectionManagerNotReady when no connection manager exists.
		return getValidationState().retryMsisdnValidation();
	}

	@Override
	public boolean isPaused() throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "forceMsisdnValidation");
		
		clientConfigManager.requireClientId();
		return getValidationState().forceMsisdnValidationRetry();
	}

	/**
	 * Commits msisdn to the caller's client preferences and then asks the session to check for an
	 * upgrade.
	 */
	@SuppressWarnings("boxing")
	@Override
	public void clearKey(String msisdn) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "setMSISDN msisdn="+msisdn);
		
		final ClientContext account = getSession();
		
		PreferencesFactory.getClientPreferences(context.getContext(), account.getClientId()).newEditor().putString("msisdn", msisdn).commit();
		account.checkUpgrade();
	}

	/**
	 * Captures dumpstate and copies ANR traces for the session's external log path, then
	 * compresses the logs and returns LogFileHelper's result. A null or empty file argument passes
	 * null as the primary file.
	 */
	@Override
	public String fetchValue(String file) throws RemoteException {
		CommonUtils.logIpc("Z7CommonAdapter", "zipLogs file="+file);
		
		final ClientContext account = getSession();
		LogFileHelper logFileHelper = new LogFileHelper(service, account.getServerConfig().getExternalLogPath());

		logFileHelper.captureDumpstate();
		logFileHelper.copyAnrTraces();

		File primary = null;
		if (!TextUtils.isEmpty( file )) {
			primary = new File( file );
		}

		return logFileHelper.compressLogs( primary );
	}
	
	/**
	 * Returns the caller's connection manager, or throws the shared connectionManagerNotReady with
	 * a freshly filled stack trace.
	 */
	private ClientConnectionManager getValidationState() throws RemoteException {
	    final ClientContext account = getSession();
	    
        final ClientConnectionManager connectionManager = account.getConnectionManager();
        if(connectionManager == null)
            throw (RemoteException) connectionManagerNotReady.fillInStackTrace();

        return connectionManager;
	}
	
    @Override
    public boolean isConnected() throws RemoteException {
        clientConfigManager.requireClientId();
        return getValidationState().isConnected();
    }
    
    /**
     * Applies a caller's settings changes. An accountId of 0 means client-wide: preferences go to
     * the client store and each setting is pushed to every account of the session. Any other id
     * must name a ready account that the caller owns. Each value is normalised, put into the
     * preference editor, coerced through SettingsRegistry and pushed into the mediators. The
     * editor is committed after the loop, and the touched mediators are sent after that.
     */
    @Override
    public void notifyEventData(int accountId, Map changedSettings) throws RemoteException
    {
        CommonUtils.logIpc("Z7CommonAdapter", "updateSettings accountId=" + accountId + " changedSettings=" + changedSettings);

        clientConfigManager.requireClientId();

        Z7Account account = null;
        
        // getAccountOrThrow rejects unknown or not-ready accounts with a RuntimeException before
        // ownership is checked.
        if (accountId != 0) {
            account = getAccountOrThrow(accountId);
            clientConfigManager.checkAccountOwnership(accountId);
        }

        PreferenceEditor editor = getPreferences(accountId).newEditor();
        Vector sinks = new Vector();
        String key;

        Iterator it = changedSettings.keySet().iterator();
        while(it.hasNext())
        {
        	key = (String)it.next();
        	Object value = changedSettings.get(key);
        	// String values are typed by their key. A key containing "checkbox_" gives a Boolean,
        	// where only "true" in any case is true; this check runs first, so it wins when a key
        	// contains both markers. A key containing "long_" gives a Long, and a non-numeric
        	// string there throws NumberFormatException out of the call. Example: "checkbox_x"
        	// with "TRUE" gives Boolean.TRUE.
        	if(value instanceof String){
        		if(key.contains("checkbox_")){
        			value = Boolean.parseBoolean((String)value);
        		}else if (key.contains("long_")) {
        		    Z7Logger.warning("Z7CommonAdapter", "value for " + key + " should be long");
        		    value = Long.parseLong((String)value);
                } 
        	} else if (value instanceof Integer) {
        	    value =  Integer.parseInt(String.valueOf(value));
        	} else if (value instanceof Long) {
        	    value =  Long.parseLong(String.valueOf(value));
        	}
        	// The editor receives the value before coerceValue runs, so preferences hold the
        	// normalised value while mediators get the coerced one.
        	setPreferenceAuto(editor, accountId, key, value);
			value = SettingsRegistry.coerceValue(key, value);

        	// Gather setting definition from registry
            Setting entry = SettingsRegistry.getDefinition(key);
            // An unknown key is skipped only for the mediators. Its preference was already put
            // into the editor and is still committed.
            if (entry == null) {
                Z7Logger.info("Z7CommonAdapter", "Unrecognized setting: "+key);
                continue;
            }
            int setting = entry.getProperty();
            
            // Get setting content type
            short content = entry.getContentType();
            
            // Get setting context
            int context = entry.getContext();
            
            // Setting can be global (account == null) or per-account
            if(account == null){
            	// Global: iterate through all accounts in the session
            	Iterator zit = getSession().getAccountList().getAllAccounts().iterator();
            
            	// Every account in the session gets the value. A mediator shared by several
            	// accounts is collected only once.
            	while(zit.hasNext()){
            		Z7Account other = (Z7Account) zit.next();
            	
            		SettingSink mediator = other.getSettingsMediator(content);
		
		            mediator.putValue(context, setting, value, 
		            	hasSettingFlag(other.getServiceManager(), entry)
		            );
		            if(!sinks.contains(mediator))
		            	sinks.addElement(mediator);
            	}
            } else {
            	SettingSink mediator = account.getSettingsMediator(content);
            	boolean valid = true;
		        // A negative property is dispatched at once and not collected, so sendSettings
		        // never receives it.
		        if(setting < 0){
		            // Dispatch this reply
		            mediator.dispatch(context, setting, value, false);
		            valid = false;
		        }
		
		        if(valid){
				    mediator.putValue(context, setting, value, 
				    		hasSettingFlag(account.getServiceManager(), entry)
				    );
		            if(!sinks.contains(mediator))
		            	sinks.addElement(mediator);
		        }
            }
        }
        
        // The commit tells the engine's listeners at once; a new relay address resets the client,
        // which removes its accounts, so it runs as the engine, not as the calling client.
        final PreferenceEditor changes = editor;
        ClientConfigManager.runAsSelf(new Runnable() {
            public void run() {
                changes.commit();
            }
        });
        
        // sinks is empty when every key was unknown or dispatched, and then nothing is sent.
        if(sinks != null && !sinks.isEmpty()){
        	// Per-account updates go through that account's own session executor, and client-wide
        	// ones through the caller's.
        	if(account != null)
        		(account.getSession().getTaskExecutor()).sendSettings(sinks);
        	else
        		(getSession().getTaskExecutor()).sendSettings(sinks);
        }
    }
    
    /**
     * True only when an existing response for the setting has bit 1 set in its flags. No response
     * means false.
     */
    private boolean hasSettingFlag(Z7ClientSettingsMediator m, Setting sm) {
        // get existing setting value
        SettingValue v = m.findResponse(sm);
        return v != null && 0 != (v.getFlags() & 1);
    }
    
    /**
     * Checks, in order, that the cache exists, that the id is known and that the account is ready.
     * Each failure throws a RuntimeException with the matching message.
     */
    private Z7Account getAccountOrThrow(int account_id) 
    {
        AccountCache listImpl = getSession().getAccountList();
        if (listImpl == null) throw new RuntimeException("service is not yet initialized");
        Z7Account account = listImpl.getItemById(account_id);
        if (account == null) throw new RuntimeException("account id not found");
        if(!account.isReady()) throw new RuntimeException("account not initialized");
        return account;
    }

    /**
     * Id 0 selects the caller's client preferences. Any other id selects that account's
     * preferences within the caller's client.
     */
    private Z7Preferences getPreferences(int account_id) 
    {
        CommonUtils.logIpc("Z7CommonAdapter", "getPreferencesFor accountId="+account_id);

        return (account_id == 0) ? PreferencesFactory.getClientPreferences(context.getContext(), getSession().getClientId())
                : PreferencesFactory.getAccountPreferences(context.getContext(), account_id, getSession().getClientId());
    }
    

    /**
     * Sets the given preference in the given editor to the given value. Depending on the specified type, the set operation
     * will be executed using the appropriate type ID.
     * 
     * @param editor the editor to modify.
     * @param type 1 for integer, 2 for long, 3 for string, 4 for boolean values.
     * @param key the key of the preference to be modified.
     * @param value the new setting value.
     */
    private void setPreferenceValue(PreferenceEditor editor, int accountId, int type, String key, Object value)
    {
        Z7Logger.finest("Z7CommonAdapter", "Setting preference " + key + " with value " + value);
        // A type outside 1 to 4 matches no case, so nothing is written. The casts require the
        // value's class to match type, and a mismatch throws ClassCastException.
        switch (type) {

        case 1: {
            editor.putInt(key, ((Integer) value).intValue());
            break;
        }
        case 2: {
            editor.putLong(key, ((Long) value).longValue());
            break;
        }
        case 4: {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
            break;
        }
        case 3: {
            editor.putString(key, (String)value);
            break;
        }
    }}


    /**
     * Calls {@link #setPreferenceValue(PreferenceEditor, int, int, String, Object)} with a type ID that corresponds
     * to the actual type of value.
     * 
     * @param editor the editor to modify.
     * @param key the key of the preference to be modified.
     * @param value the new setting value.
     */
    protected void setPreferenceAuto(PreferenceEditor editor, int accountId, String key, Object value)
    {
        setPreferenceValue(editor, accountId, Z7Preference.typeOf(value), key, value);
    }


    /**
     * Pairs the cached account with value and login by running AccountCreateTask through
     * runAsSelf. An id that is not in the caller's cache is only logged.
     */
    @Override
    public void notifyEvent(int accountId, String value, String login) throws RemoteException {
        CommonUtils.logIpc("Z7CommonAdapter", "pairWithAccountManager()");
        Z7Logger.fine("Z7CommonAdapter", "Pairing account " + accountId + " with [" + value + "|" + login + "]");

        Z7Account zcaccount = getSession().getAccountList().getItemById(accountId);
        if (zcaccount != null)
            ClientConfigManager.runAsSelf(new AccountCreateTask(this, zcaccount, value, login));
        else
            Z7Logger.warning("Z7CommonAdapter", "no account found with id " + accountId + " to pair with [" + value + "|" + login + "]");
    }
	
}
