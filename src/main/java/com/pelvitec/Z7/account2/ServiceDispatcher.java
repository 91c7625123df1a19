/*
 * Entry points for getting the remote service, directly through start or after an account's
 * roaming and pause checks.
 */
package com.pelvitec.Z7.account2;

public interface ServiceDispatcher {

    public Object getState();

    public void start(RemoteCallback callback);

    public void checkThenRun(RemoteCallback callback, int accountId);

    public void checkWithFallback(RemoteCallback fallback, LifecycleCallback callback, int accountId);

    public boolean isReady();
}
