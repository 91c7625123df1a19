/*
 * Hands out the per-purpose APIs of one client connection. The constructor wraps each of the
 * ServiceManager's four holders in its own AccountServiceImpl session, sharing the handler and the
 * TaskQueue. It then builds the message-operation, roster, event-sender and sync front ends over
 * those sessions. Per-account mail and instant-messaging services are created lazily and cached by
 * account and type. Most other getters forward to the ServiceManager or its account store.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.account.proxy.AccountApi;
import com.pelvitec.account.proxy.IndexCallback;
import com.pelvitec.account.proxy.ServiceApi;
import com.pelvitec.account.proxy.ServiceApiImpl;
import com.pelvitec.Z7.service.systemmanager.SystemManager;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.InstantMessagingServiceImpl;
import com.pelvitec.Z7.buddy.roster.RosterCallback;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.mail.service.MailServiceImpl;
import com.pelvitec.Z7.mail.service.MessageController;
import com.pelvitec.Z7.mail.service.MessageOperations;
import com.pelvitec.Z7.mail.service.MessageOperationsImpl;
import com.pelvitec.Z7.service.callbacks.EventSender;
import com.pelvitec.Z7.service.callbacks.EventSenderImpl;

import java.util.HashMap;
import java.util.Map;
import com.pelvitec.Z7.app.im.ScreenTracker;

/**
 * A single connection to {@code ServiceManager}.
 */
public class ConnectionManager {

    /**
     * Maps an account id to a map from service interface class to the instance built for that
     * account.
     */
    private Map componentCache;
    private ServiceManager resolver;
    private ServiceDispatcher messageSession;
    private AccountServiceImpl engineSession;
    private RosterCallback listenerDispatcher;
    private MessageOperationsImpl callbackDispatcher;
    private ServiceApiImpl syncer;
    private AccountServiceImpl syncSession;
    private AccountServiceImpl pushSession;
    private EventSenderImpl notifier;

    public ConnectionManager(ServiceManager enumerator,
            TaskQueue autoSuspend) {
        resolver = enumerator;
        componentCache = new HashMap();

        // Each session serves one engine service: engineSession the primary holder, messageSession
        // the api holder, syncSession the instant-messaging holder and pushSession the device
        // holder.
        engineSession = new AccountServiceImpl(enumerator.context,
            enumerator.handler, enumerator.primaryHolder, resolver, autoSuspend);
        messageSession = new AccountServiceImpl(enumerator.context,
            enumerator.handler, enumerator.apiHolder, resolver, autoSuspend);
        syncSession = new AccountServiceImpl(enumerator.context,
            enumerator.handler, enumerator.imHolder, resolver, autoSuspend);
        pushSession = new AccountServiceImpl(enumerator.context,
            enumerator.handler, enumerator.deviceHolder, resolver, autoSuspend);

        // Which front end gets which session decides which engine service its calls reach. For
        // example, roster add and remove notices go through syncSession.
        callbackDispatcher = new MessageOperationsImpl(messageSession);
        listenerDispatcher = new CallbackDispatcher(syncSession);
        notifier = new EventSenderImpl(pushSession);
        syncer = new ServiceApiImpl(engineSession, enumerator.eventBus, enumerator.handler);

    }

    public AccountApi getSession(int accountId) {
        return resolver.getSession(accountId);
    }

    public AccountService getAccount(int accountId) {
        AccountService account = resolver.getStore().getAccount(accountId);

        // Null when the store has no such account. Otherwise a QueuedAccount is built over the
        // stored account and messageSession.
        return (account == null) ? null : new QueuedAccount(accountId,
            messageSession, account);
    }

    public MessageOperations getCallbacks() {
        return callbackDispatcher;
    }

    public MessageController sync(EmailRef ref) {
        // The account's cached mail service supplies the controller, and the ref's message and
        // folder ids go to getFolder in that order.
        MailService service = getEngine(ref.getAccountId());
        return service.getFolder(ref.getMessageId(), ref.getFolderId());
    }

    public void addListener(IndexCallback callback) {
        resolver.getStore().addListener(callback);
    }
    
    public void removeListener(IndexCallback callback) {
    	resolver.getStore().removeListener(callback);
    }

    public void register(Callback request) {
        resolver.subscribe(request);
    }

    public RosterCallback getDispatcher() {
        return listenerDispatcher;
    }

    public ServiceApi getSyncer() {
        return syncer;
    }

    public SystemManager getEventCenter() {
        return resolver.getEventBus();
    }

    public boolean isConnected() {
        // Connected here means the primary engine service is bound and reports itself active.
        return resolver.isApiAvailable();
    }

    public boolean isCompatible() {
        // True only when the primary service is bound and the engine reports it is connected.
        return resolver.supportsFeature();
    }

    public ClientAccountManager getStore() {
        return resolver.getStore();
    }

    public EventSender getFetcher() {
        return notifier;
    }

    private Object lookup(Class cls, int accountId) {
        Map classList = (Map) componentCache.get(accountId);
        // A miss creates the empty per-account map at once, so store only adds to it. The caller
        // still sees null and must build the component.
        if (classList == null) {
            classList = new HashMap();
            componentCache.put(accountId, classList);
            return null;
        }
        return classList.get(cls);
    }

    private void store(Class cls, int accountId, Object component) {
        Map classList = (Map) componentCache.get(accountId);
        if (classList == null) {
            classList = new HashMap();
            componentCache.put(accountId, classList);
        }

        classList.put(cls, component);
    }

    public MailService getEngine(int accountId) {
        // Locking the cache makes lookup and store one step, so concurrent calls for one account
        // get a single instance. Example: calling getEngine(5) twice returns the same
        // MailServiceImpl built with messageSession.
        synchronized (componentCache) {
            MailService service = (MailService) lookup(MailService.class,
                accountId);

            if (service == null) {
                service = new MailServiceImpl(accountId, messageSession);
                store(MailService.class, accountId, service);
            }

            return service;
        }
    }

    public InstantMessagingService getContentStore(int accountId) {
        synchronized (componentCache) {
            // Uses the same per-account caching as getEngine, keyed by InstantMessagingService and
            // built over syncSession.
            InstantMessagingService service = (InstantMessagingService) lookup(
                InstantMessagingService.class, accountId);
            if (service == null) {
                service = new InstantMessagingServiceImpl(accountId,
                    syncSession);
                store(InstantMessagingService.class, accountId, service);
            }

            return service;
        }
    }

    // The names the email screens call some of the members above by.
    public void addAccountListener(IndexCallback callback) {
        addListener(callback);
    }

    public void removeAccountListener(IndexCallback callback) {
        removeListener(callback);
    }

    public ClientAccountManager getAccountStore() {
        return getStore();
    }

    public MessageOperations getMessageOperations() {
        return getCallbacks();
    }

    public MessageController getMessageController(EmailRef ref) {
        return sync(ref);
    }

    public MailService getMailAccount(int accountId) {
        return getEngine(accountId);
    }

    public ScreenTracker getScreenTracker() {
        return screenTracker;
    }

    /**
     * Field initializers run before the constructor body, so this tracker exists even though it is
     * declared last. One tracker is made per ConnectionManager.
     */
    private final ScreenTracker screenTracker = new ScreenTracker();
}
