/*
 * Runs the engine as an Android service. onCreate builds the worker handler thread, a scheduler
 * thread and the sync context on them, while the heavier start-up (wake lock, alarm manager,
 * connectivity monitor, locale check) runs once in doServiceStart, which both onStartCommand and
 * onBind call. Start commands are unwrapped from the receiver's broadcast wrapper, and their
 * extras become runnables posted to the handler thread. Binds with the bind action pick an adapter
 * by data URI, share one common adapter across clients and fall back to a version-mismatch binder.
 * onDestroy removes the listeners and quits both threads.
 */
package com.pelvitec.Z7.service;

import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.pelvitec.constants.FieldIds;
import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.AddressParser;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.im.DeviceInstanceMessagingAdapter;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.push.PushNotificationsAdapter;
import com.pelvitec.Z7.service.triggers.Trigger;
import com.pelvitec.Z7.servicebundle.ping.MyLifeAccountCreator;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ContactServiceContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.eas.model.EmailAddress;

import java.util.List;
import java.util.Locale;

/**
 * The engine's background service.
 * 
 */
public class Z7Service extends Service {
	
	/**
	 * Intent action that applications use to bind to the service.
	 */
	public static final String INTENT_BIND = "com.valrevio.Z7.service.BIND";

	/**
	 * Intent action for starting the service if it is not yet started.
	 */
	public static final String INTENT_SERVICE_START = "com.valrevio.Z7.service.Z7SERVICE";
	
	/**
	 * Intent action constant for internal use. 
	 * @see BroadcastReceiver
	 */
	public static final String INTENT_BROADCAST = "com.valrevio.Z7.service.BROADCAST";
	/**
	 * Action of the broadcast sent once at the end of doServiceStart, with no extras.
	 */
	public static final String INTENT_UPDATE_ACCOUNT_CONNECTIONS = "com.valrevio.Z7.UPDATE_ACCOUNT_CONNECTIONS";
	
	/**
	 * Special extra for embedding the original Intent, which is the one
	 * that is sent via a broadcast.  See the BroadcastReceiver in this
	 * package for usage.
	 */
	public static final String EXTRA_ORIGINAL_INTENT = "original_intent";
	
	private static final String TAG = "Z7Service";
	/**
	 * ServiceHandler on the "Z7Service" thread. ensureHandler replaces it when its thread has
	 * died, and the extras runnables, the accounts listener and locale notifications all run on
	 * it.
	 */
	private Handler handler;
	/**
	 * Separate looper handed to the sync context and the trigger scheduler; it is quit in
	 * onDestroy.
	 */
	private HandlerThread schedulerThread;
	private ClientConfigManager clientConfigManager;
	/**
	 * Holds the per-client contexts; lookups by client id for triggers, ping registration and
	 * subscriptions go through it.
	 */
	ServiceManager triggerScheduler;
	AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	private CallbackHandler callbackHandler;
	/**
	 * Null before doServiceStart, and until then acquireWakeLock and releaseWakeLock return false.
	 */
	private PowerManager.WakeLock wakeLock;
	private int wakeLockCount = 0;		// keep this information just for the purposes of logging (has not functional value)
	AppContext syncManager;
	/**
	 * Handle from addStatusChangeListener, kept so onDestroy can unregister the sync-settings
	 * observer.
	 */
	private Object statusListenerHandle;
	/**
	 * Created on the first ping registration and reused after that; see processPingRegistration.
	 */
	private MyLifeAccountCreator pingRegistration;
	/**
	 * Last locale string saved to global preferences, such as "en_US", compared with the default
	 * locale and with configuration changes.
	 */
	private String locale;
	/**
	 * Set by doServiceStart under the instance lock, so start-up work happens at most once per
	 * service instance.
	 */
	protected boolean started = false;

	
	/**
	 * Registered on the handler in initialize and removed in onDestroy.
	 */
	public OnAccountsUpdateListener accountsListener = new AccountsUpdateObserver(this);

	private ConnectivityMonitor connectivityMonitor;

	/**
	 * The single CommonAdapter returned for every common-URI bind; onBind creates it lazily under
	 * the instance lock, and onDestroy destroys it.
	 */
	private CommonAdapter sharedBinder;

	/**
	 * All wiring happens here, so the sync context exists before any start command or bind
	 * arrives.
	 */
	public void onCreate() {
		super.onCreate();
		initialize();
	}
	
	/**
	 * Order matters here. The handler must exist before callbackHandler, EventBroadcaster and
	 * AppContext take its looper, and the scheduler thread must be started before its looper goes
	 * to the sync context and to ServiceManager, which is built on the finished AppContext.
	 */
	private void initialize() {
		Context context = getApplicationContext();

		clientConfigManager = ClientConfigManager.getInstance(context);
		ensureHandler();
		callbackHandler = new CallbackHandler(handler.getLooper());
		ConfigFactory connectionFactory = new ConfigFactory(context);
		schedulerThread = new HandlerThread("Scheduler");
		schedulerThread.start();
		ServiceCallbackAdapter callback = new ServiceCallbackAdapter(this);
		EventBroadcaster eventBroadcaster = new EventBroadcaster(context, clientConfigManager, handler.getLooper());
		ContactServiceContext syncContext = new ContactServiceContext(context, connectionFactory, callbackHandler, schedulerThread.getLooper(), callback, eventBroadcaster);
		syncManager = new AppContext(syncContext, handler);
		triggerScheduler = new ServiceManager(syncManager, clientConfigManager, schedulerThread.getLooper());

		// Callbacks arrive on the handler thread; false means the listener is not called at once
		// with the current accounts.
		AccountManager.get(context).addOnAccountsUpdatedListener(accountsListener, handler, false);
		// Observes sync-settings changes; the handle is kept so onDestroy can remove the observer.
		statusListenerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncSettingsObserver(this));
		// Installs a process-wide parser used by EmailAddress.
		EmailAddress.setAddressParser(new AddressParser());
	}

	/**
	 * A boot start (a receiver-wrapped BOOT_COMPLETED) first applies device policies to the first
	 * client context. It then stops the service without starting up when there is no account,
	 * returning START_NOT_STICKY. Every other start runs doServiceStart, which does nothing after
	 * the first time, then handles the intent and asks to be restarted with START_STICKY.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Z7Logger.error(TAG, "onStartCommand  " + intent + " startId:"+startId);
		if (isBootCompleted(intent)) {
			Z7Logger.error(TAG, "***** ServiceStart *****: auto-start");
			List<ClientContext> accounts = triggerScheduler.getAccounts();
			if (!accounts.isEmpty()) {
				PolicyFactory.getInstance(Z7Service.this).applyToAccount(accounts.get(0));
			}
			if (!Z7Helper.hasAccount(this)) {
				Z7Logger.warning(TAG, "no account. stopSelf. Result:" + stopSelfResult(startId));
				return START_NOT_STICKY;
			}
		}
		doServiceStart();
		handleIntent(intent);
		return START_STICKY;
	}

	/**
	 * True only for an intent carrying EXTRA_ORIGINAL_INTENT whose wrapped action is
	 * BOOT_COMPLETED; a bare BOOT_COMPLETED intent without the wrapper gives false.
	 */
	private boolean isBootCompleted(Intent intent) {
		if (intent == null || getOriginalIntent(intent) == null) {
			return false;
		}
		// the boot action is carried by the wrapped original intent
		return Intent.ACTION_BOOT_COMPLETED.equals(getOriginalIntent(intent).getAction());
	}

	/**
	 * Returns null for a null intent or for one without the extra.
	 */
	private Intent getOriginalIntent(Intent intent) {
		return intent != null ? (Intent) intent.getParcelableExtra(EXTRA_ORIGINAL_INTENT) : null;
	}

	/**
	 * Sent without a package restriction, so any receiver registered for the action gets it.
	 */
	private void sendAccountUpdateBroadcast() {
		Intent i = new Intent(INTENT_UPDATE_ACCOUNT_CONNECTIONS);
		sendBroadcast(i);
	}
	
    /**
     * connectivityMonitor stays null until doServiceStart has run, so calling this earlier does
     * nothing.
     */
    private void startSessions() {
    	if(connectivityMonitor != null) {
    		connectivityMonitor.registerConnectivity();
    		connectivityMonitor.registerBatteryChanged();
    		connectivityMonitor.registerMediaRemoval();
    		connectivityMonitor.registerStorageLow();
    	}
	}
    
	/**
	 * This is called from {@link onStartCommand} to properly handle the
	 * Intent.  If you are thinking of manipulating the Service/Engine via your
	 * {@code onStartCommand}, call this method first.
	 * 
	 * @param intent
	 */
	protected void handleIntent(Intent intent) {
		// The system can pass a null intent when it restarts a sticky service, and that case is
		// ignored.
		if (intent != null) {
			if (INTENT_BROADCAST.equals(intent.getAction())) {
				// Wrapped intents come from Z7BroadcastReceiver; the wrapper's own extras are
				// still passed on below.
				handlePackageBroadcast(getOriginalIntent(intent));
			}
			handleExtras(intent.getExtras());
		}
	}
	
	/**
	 * Expects a non-null original intent; only package removal does any work.
	 */
	private void handlePackageBroadcast(Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// The uid's client configuration is dropped even when the package is only being
			// replaced.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
			clientConfigManager.removeUid(uid);
			boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!isReplacing) {
			    // The data is a package: URI, so its scheme-specific part is the package name; for
			    // example, package:com.example.app gives com.example.app.
			    String pkg = intent.getData().getSchemeSpecificPart();
			    // Returns the client id registered for the package, or -1 when there is none; only
			    // a real id removes the account from the trigger scheduler.
			    int cid = clientConfigManager.onPackageRemoved(pkg, uid);
			    if (cid != -1) {
			    	// remove trigger from trigger scheduler
			    	triggerScheduler.removeAccount(cid);
			    }
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

			// ...presently ignored.

		} else {
			Z7Logger.warning(TAG, "Broadcast not handled, action=" + action);
		}
	}
	
	/**
	 * Each recognised key is checked on its own, so one intent can queue several jobs. They run on
	 * the handler thread in posting order, not on the caller's thread.
	 */
	private void handleExtras(Bundle extras) {
		if (extras != null) {

			if (extras.containsKey("handle_upgrade")) {
				handler.post(new BundleUpgradeTask(this, extras));
			}
			
			if (extras.containsKey("trigger")) {
				handler.post(new TriggerRunnable(this, extras));
			}
			
			if (extras.containsKey("notification_id")) {
				// notification cleared from bar
				Z7Logger.error(TAG, "Notification cleared from bar");
				int id = extras.getInt("notification_id", 0);
				if ( handler != null ) {				
					// Message code 81 carries the notification id in arg1; the id falls back to 0
					// when the extra is not an int.
					Message msg = handler.obtainMessage(81, id, 0);
					msg.sendToTarget();
				}
			}
		
			if (extras.containsKey("ping_provision_payload")) {
				// The phone number and package arrive under their own keys; the payload key only
				// triggers the registration.
				final String msisdn = extras.getString("ping_provision_phone_number");
				final String packageName = extras.getString("ping_package_name");
				handler.post(new CallbackRunnable(this, msisdn, packageName));
			}
			
			if (extras.containsKey("ping_check_subscriptions")) {
				final String packageName = extras.getString("ping_package_name");
				handler.post(new StringCallRunnable(this, packageName));
			}
	   }
	}
	
	/**
	 * Looks up the trigger's client context and account, then acts by type: 0 and 1 schedule a
	 * relay request with false and true, 3 schedules an email sync for an EAS account, and any
	 * other type does nothing. The lookups run before the switch, so the client id must resolve to
	 * a context even for types that ignore the account.
	 */
	public void handleTrigger(Trigger trigger) {
		ClientContext context = triggerScheduler.getClientContext(trigger.clientId);
		Z7Account account = context.getAccountList().getAccountById(trigger.accountId);
		ClientConnectionManager settings = context.getConnectionManager();
		switch (trigger.type) {
		case 0:
			settings.scheduleRelayRequest(false);
			break;
		case 1:
			settings.scheduleRelayRequest(true);
			break;
		case 3:
			completeEasSync(account);
			break;
		default:
			break;
		}
	}
	
	/**
	 * instanceof is false for null, so a missing or non-EAS account is skipped.
	 */
	private void completeEasSync(Z7Account account) {
		if(account instanceof EasAccount){
			((EasAccount)account)
			.getSyncHandler()
			.scheduleEmailsSync(null);
		}
		
	}
	
	
	/**
	 * Resolves the client that owns packageName, stores msisdn in that client's preferences when
	 * it differs from the device's own line number, then feeds a ping account entry to
	 * pingRegistration. The first call creates the creator, and later calls only replace its
	 * parameters while it is unfinished, so requests that arrive after it finishes are dropped.
	 * Any exception is logged and swallowed.
	 */
	void processPingRegistration(String msisdn, String packageName) {
		try {
			int cid = clientConfigManager.getClientIdForPackage(packageName);
			ClientContext context = triggerScheduler.getClientContext(cid);
			//write phone number to clientPreferences
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm!=null){
				// Concatenating with "" turns a null line number into "null", so the comparison
				// still works on a device without one; a match means nothing is written.
				if(!msisdn.equals(""+tm.getLine1Number())){
					try{
						PreferencesFactory.getClientPreferences(syncManager.getContext(), cid).edit().putString("msisdn", msisdn).commit();
						// Runs only after the commit; a failure in either call is printed and the
						// registration continues.
						context.checkUpgrade();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			FeedEntry entry = new FeedEntry();
			entry.setField(74, "Ping®");
			entry.setField(12, msisdn + "@push.example");
			entry.setField(20, msisdn + "@push.example");
			entry.setField(15, "7");
			if (pingRegistration == null) {
				pingRegistration = new MyLifeAccountCreator(syncManager, context, entry);
			} else if (!pingRegistration.isFinished()) {
				pingRegistration.setParams(entry);
			}
		} catch (Exception e) {
			Z7Logger.severe(TAG, "Error in processPingRegistration", e);
		}
	}
	
	
	/**
	 * Sends the subscriptions of the ping contacts not yet subscribed, through the ping chat
	 * account's IM service of the client that owns packageName; failures are only logged.
	 */
	public void checkSubscriptions(String packageName) {
		try {
			int cid = clientConfigManager.getClientIdForPackage(packageName);
			ClientContext clientContext = triggerScheduler.getClientContext(cid);
			clientContext.getImService(
					PingAccounts.getPingChatAccountId(getApplicationContext())).notifyOnNetworkChange();
		} catch (Exception e) {
			Z7Logger.severe(TAG, "Error in checkSubscriptions", e);
		}
	}
	
	/**
	 * Acts only when the locale string differs from the saved one; doServiceStart runs the same
	 * save-and-notify pair at start.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Z7Logger.fine(TAG, "Config changed, old locale: " + locale
				+ " new locale:" + newConfig.locale.toString());
		if (newConfig != null) {
			if (newConfig.locale != null) {
				if (!newConfig.locale.toString().equals(locale)) {
					saveLocale(newConfig.locale);
					notifyLocaleChanged();
				}
			}
		}

	}
	
	/**
	 * Synchronized, so concurrent callers create at most one thread, and a dead looper thread is
	 * replaced along with a fresh ServiceHandler. The loop waits in 15 ms steps until the thread
	 * runs, and getLooper then blocks until the looper is ready.
	 */
	private synchronized void ensureHandler() {
		if (handler == null || !handler.getLooper().getThread().isAlive()) {
			HandlerThread ht = new HandlerThread("Z7Service");
			ht.start();

			while (!ht.isAlive()) {
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
				}
			}

			Looper handlerLooper = ht.getLooper();
			handler = new ServiceHandler(this, handlerLooper);
		}
	}
	
	/**
	 * Called from both onStartCommand and onBind, and the started flag turns later calls into
	 * no-ops. The connectivity monitor must be built before startSessions, which skips
	 * registration while it is null. The locale is compared with the saved value: saved "en_US"
	 * with a default of "de_DE" saves "de_DE" and posts a locale notification.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void doServiceStart() {
		if (!started) {
			started = true;
			Z7Logger.info(TAG, "doServiceStart running");
			final long startTime = System.currentTimeMillis();
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);			
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valrevio.Z7.WakeLock.SHARED");
			// Reference counting means each acquire needs its own release before the lock is
			// freed.
			wakeLock.setReferenceCounted(true);
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			connectivityMonitor = new ConnectivityMonitor(getApplicationContext(), new ConnectionListener(this));

			// A missing saved value reads as null, which never equals the default locale string,
			// so the first start always saves and notifies.
			locale = PreferencesProvider.forGlobal(this).getString("locale", null);
			if (!Locale.getDefault().toString().equals(locale)) {
				saveLocale(Locale.getDefault());
				notifyLocaleChanged();
			}
			
			startSessions();
			sendAccountUpdateBroadcast();
			Z7Logger.info(TAG, "doServiceStart took " + (System.currentTimeMillis() - startTime) + "ms");
		}
	}
	
	/**
	 * Updates the field and the global preferences together; commit writes synchronously.
	 */
	private void saveLocale(Locale locale) {
		this.locale = locale.toString();
		PreferencesProvider.forGlobal(this).edit().putString("locale", this.locale).commit();
	}

	/**
	 * Posts ServiceRunnable to the handler thread, and skips it when no handler exists.
	 */
	private void notifyLocaleChanged() {
		if (handler != null) {
			handler.post(new ServiceRunnable(this));
		}
	}

	/**
	 * Each step checks for null because its object may never have been created; for example,
	 * sharedBinder stays null without a common-URI bind, and alarmManager stays null if
	 * doServiceStart never ran.
	 */
	public void onDestroy() {
		Z7Logger.error(TAG, "***** onDestroy *****");
		if (sharedBinder != null) {
			sharedBinder.destroy();
		}
		if (statusListenerHandle != null) {
			ContentResolver.removeStatusChangeListener(statusListenerHandle);
		}
		if (alarmManager != null && alarmIntent != null) {
			Z7Logger.error(TAG, "releasing pending alarm " + alarmIntent);
			alarmManager.cancel(alarmIntent);
		}
		if (callbackHandler != null) {
			callbackHandler.killAll();
		}
		AccountManager.get(getApplicationContext()).removeOnAccountsUpdatedListener(accountsListener);
		if (schedulerThread != null) {
			schedulerThread.quit();
		}
		if (handler != null) {
			handler.getLooper().quit();
		}
	}

	/**
	 * Only the bind action yields a binder; any other action is logged and gets null. The calling
	 * packages and extras are logged, start-up runs, and the data URI picks the adapter: the
	 * common URI reuses one shared CommonAdapter, while email, instant messaging and ping create a
	 * new adapter per bind. An unmatched URI gets the version-mismatch binder and does not start
	 * the service.
	 */
	public IBinder onBind(Intent intent) {
		IBinder binder = null;
		String action = intent.getAction();
		Z7Logger.fine(TAG, "onBind " + action + " data:" + intent.getDataString());
		Z7Logger.fine(TAG, "calling pId:" + Binder.getCallingPid() + " uId:"
				+ Binder.getCallingUid());
		
		if (INTENT_BIND.equals(action)) {
			String packages[] = this.getPackageManager().getPackagesForUid(
					Binder.getCallingUid());
			// One uid can map to several packages; each is logged with its permissions, and a
			// lookup failure is only logged.
			for (String pkg : packages) {
				PackageInfo pinfo = null;
				try {
					pinfo = this.getPackageManager().getPackageInfo(
							pkg,
							PackageManager.GET_PERMISSIONS);
				} catch (PackageManager.NameNotFoundException e) {
					Z7Logger.severe(TAG, "err", e);
				}
				Z7Logger.fine(TAG, "calling package:" + pkg + " " + pinfo);
			}
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Z7Logger.fine(TAG, "Extras " + extras.size() + "," + extras);
				for (String key : extras.keySet()) {
					Z7Logger.fine(TAG, key + " " + extras.get(key));
				}
			}

			// The data URI selects which interface the client binds to.
			Uri uri = intent.getData();
			Z7Logger.fine(TAG, "Trying to bind to uri " + uri);
			
			doServiceStart();
			
			if (ServiceUris.commonUri.equals(uri)) {
				// Locks the service instance, the same lock doServiceStart and the wake-lock
				// methods use, so two binds cannot create two adapters.
				synchronized (Z7Service.this) {
					if (sharedBinder == null) {
						sharedBinder = new CommonAdapter(syncManager, triggerScheduler, this, clientConfigManager);
					}
				}
				binder = sharedBinder;
			}
			else if (ServiceUris.emailUri.equals(uri)) {
				binder = new EmailAdapter(syncManager, triggerScheduler, this, handler, clientConfigManager);
			}
			else if (ServiceUris.instantMessagingUri.equals(uri)) {
				binder = new DeviceInstanceMessagingAdapter(syncManager, triggerScheduler, this, clientConfigManager);
			}
			else if (ServiceUris.pingUri.equals(uri)) {
				binder = new PushNotificationsAdapter(syncManager, triggerScheduler, this, clientConfigManager);
			}
	
			Z7Logger.fine(TAG, "Returning binder = " + binder);
			if (binder == null) {
				binder = bindIncompatibleVersion(uri);
			}
			else {
				// Binding succeeded!  Start the service.
				startService(new Intent(INTENT_SERVICE_START).setPackage(getPackageName()));
			}
	
		} else {
			Z7Logger.severe(TAG, "Received bind with unrecognized action "
					+ action);
		}
		
		return binder;
	}
	
	/**
	 * The URI's authority only chooses which engine URI to log: common, email, or otherwise
	 * instant messaging, which includes a null URI. An AppVersion binder is returned in every
	 * case.
	 */
	private IBinder bindIncompatibleVersion(Uri uri) {
		AppVersion version = new AppVersion();
		
		{
			Uri uriExec = null;
			if (uri != null && ServiceUris.commonUri.getAuthority().equals(uri.getAuthority())) {
				uriExec = ServiceUris.commonUri;
			}
			else if (uri != null && ServiceUris.emailUri.getAuthority().equals(uri.getAuthority())) {
				uriExec = ServiceUris.emailUri;
			}
			else {
				uriExec = ServiceUris.instantMessagingUri;
			}
	
			Z7Logger.warning(TAG,
					"Binding failed due to incompatible api version. API uri = " + uri
							+ " vs Engine URI = " + uriExec);
		}
		
		// Fallback binder for clients with an incompatible API version.
		return version;
	}
	
	public boolean onUnbind(Intent intent) {
		Z7Logger.info(TAG, "onUnbind, intent=" + intent);
		return super.onUnbind(intent);
	}
	
	private final static String STARS="********";

	/**
	 * Returns fe.toString() with three credential fields replaced by STARS, then puts the old
	 * values back, so the entry only changes while the string is built. For example, a present
	 * field 15 holding "abc" prints as ******** and holds "abc" again afterwards, and absent
	 * fields stay absent.
	 */
	public static String maskCredentials(FeedEntry fe) {
		int cNamePwId = FieldIds.serverPasswordId;	// this is non-constant
		int cNameTokId = FieldIds.serverTokenId;	// this is non-constant
    	
    	String cpw = null;
    	if (fe.hasField(15)) {
    		cpw = fe.getString(15);
    		fe.setField(15, STARS);
    	}
    	String token = null;
    	if (fe.hasField(cNameTokId)) {
    		token = fe.getString(cNameTokId);
    		fe.setField(cNameTokId, STARS);
    	}
    	String spw = null;
    	if (fe.hasField(cNamePwId)) {
    		spw = fe.getString(cNamePwId);
    		fe.setField(cNamePwId, STARS);
    	}
    	String ret = fe.toString();
    	if (cpw != null) fe.setField(15, cpw);
    	if (token != null) fe.setField(cNameTokId, token);
    	if (spw != null) fe.setField(cNamePwId, spw);
    	return ret;
    }

	/**
	 * Passes connectivity changes straight to the trigger scheduler on the caller's thread.
	 */
	void forwardCallback(boolean connected, ConnectionType conn) {
		triggerScheduler.onNetworkChanged(connected, conn);
	}

	/**
	 * Returns false before doServiceStart has created the lock; each true result must be paired
	 * with one releaseWakeLock.
	 */
	synchronized boolean acquireWakeLock() {
		if (wakeLock != null) {
			wakeLock.acquire();
			Z7Logger.info(TAG, "wakelock acquired: " + ++wakeLockCount);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * With reference counting, the lock stays held until releases match acquires; the log shows
	 * the count and isHeld after this release.
	 */
	synchronized boolean releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			Z7Logger.info(TAG, "wakelock released: " + --wakeLockCount +
					" still held?" + wakeLock.isHeld());
			return true;
		}
		else {
			return false;
		}
	}

}
