/*
 * Gates remote-service requests for an account behind two queued decisions. dispatchCheck looks up
 * the account and, when the device is data roaming and the account (or, for an unknown account,
 * the factory) calls for it, puts a PermissionCheckCallback at the head of the queue. A true
 * answer, or no check at all, continues to runCheck, which queues a StopCallback for a paused
 * account. The final Boolean reaches a ConnectCallback or ConditionalCallback, which asks the
 * shared ServiceHolder for the service on the handler.
 */
package com.pelvitec.Z7.account2;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.common.network.NetworkUtils;

public class AccountServiceImpl implements ServiceDispatcher {

    private final ClientAccountManager accountManager;
    private final Context context;
    private ServiceManager factory;
    /**
     * Package-visible, like sync, because the callbacks read both to make the final service
     * request.
     */
    final Handler handler;
    final ServiceHolder sync;
    private final TaskQueue queue;

    public AccountServiceImpl(Context context, Handler handler, ServiceHolder holder, ServiceManager factory, TaskQueue queue) {
        this.context = context;
        this.handler = handler;
        sync = holder;
        accountManager = factory.getStore();
        this.queue = queue;
        this.factory = factory;
    }

    private void dispatchCheck(Callback callback, int accountId) {
        AccountService service = accountManager.getAccount(accountId);
        if (isAllowed(service, NetworkUtils.isDataRoaming(context))) queue.enqueueFirst(new PermissionCheckCallback(this, callback, service));
        else runCheck(callback, service);
    }

    void runCheck(Callback callback, AccountService service) {
        if (service != null && service.isPaused()) queue.enqueue(new StopCallback(this, service, callback));
        else callback.onResult(true);
    }

    private boolean isAllowed(AccountService service, boolean roaming) {
        // True only while data roaming: a known account decides by its own roaming flag, and an
        // unknown (null) account decides by the factory's relayless and feature flags.
        return service != null ? (roaming && service.isRoaming()) : (roaming && (factory.isRelayless() || !factory.supportsFeature()));
    }

    @Override
    public Object getState() {
        return sync.getService();
    }

    @Override
    public void start(RemoteCallback callback) {
        sync.request(handler, callback);
    }

    @Override
    public void checkThenRun(RemoteCallback callback, int accountId) {
        dispatchCheck(new ConnectCallback(this, callback), accountId);
    }

    @Override
    public void checkWithFallback(RemoteCallback callback, LifecycleCallback fallback, int accountId) {
        dispatchCheck(new ConditionalCallback(this, fallback, callback), accountId);
    }

    @Override
    public boolean isReady() {
        return sync.isConnected();
    }
}
