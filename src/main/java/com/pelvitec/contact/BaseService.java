/*
 * Drives one account-creation attempt. Construction stores the parameters, requests the available
 * connectors on a background thread and starts a 60-second timeout. The connectors answer arrives
 * in onSearchResult, which picks a connector and, on a second thread, builds and registers a
 * Z7Account using credentials and settings from the parameters. The attempt ends by setting
 * finished: after login through setAccountId, on connector failure, on an onChanged call for
 * request 4 or 7, or when the timer fires. Subclasses can change the choice and setup through
 * selectConnector, firstParams, fillCredentials, fillAccountSettings and configure.
 */
package com.pelvitec.contact;

import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import android.os.Bundle;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;

import java.util.List;
import java.util.Timer;

public class BaseService implements ChangeListener, SearchListener {
    /**
     * Static, so each constructor call replaces the log tag for every instance.
     */
    private static String TAG = "Z7ClientAccountCreator";
    protected ClientContext clientContext;
    private Timer timer;

    /**
     * Handed unchanged to submitWithCallback when connectors are requested.
     */
    List connectors;
    protected AppContext appContext;
    /**
     * Set by each ending path, including TimeoutTask, which writes it directly from the timer
     * thread.
     */
    boolean finished;
    /**
     * Supplies the username (field 20), the password (field 15) and the settings merged into the
     * chosen connector; may be null.
     */
    protected FeedEntry feedEntry;
    protected int accountId;
    /** The account made by createAccount, and the connector it was made for. */
    protected Z7Account account;
    /**
     * Set by createAccount(FeedEntry) before the no-argument createAccount reads it; calling that
     * overload while this is still null throws NullPointerException.
     */
    FeedEntry connector;

    public BaseService(AppContext appContext, ClientContext clientContext, List connectors, String tag, FeedEntry params) {
        this.appContext = appContext;
        this.clientContext = clientContext;
        this.connectors = connectors;
        TAG = tag;
        setParams(params);
    }

    /**
     * Each call also requests connectors again and restarts the timeout, so a new set of params
     * opens a fresh 60-second window.
     */
    public synchronized void setParams(FeedEntry params) {
        this.feedEntry = params;
        requestConnectors();
        startTimer();
    }

    /** The id of the account this creator made, set by the account when its login finishes. */
    public synchronized void setAccountId(int accountId) {
        this.accountId = accountId;
        onLoginSucceeded(accountId);
    }

    /** Called once the account's login has finished; ends this creator. */
    public void onLoginSucceeded(int accountId) {
        onSuccess();
    }

    protected void onSuccess() {
        cancelTimer();
        finished = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    // timer
    public synchronized void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public synchronized void startTimer() {
        if (this.timer != null) {
            cancelTimer();
        }
        this.timer = new Timer();
        // Fires once after 60000 ms, 60 seconds, unless cancelled first.
        this.timer.schedule(new TimeoutTask(this), 60000L);
    }

    private void requestConnectors() {
        runAsync(4, null);
    }

    /**
     * Starts a new thread on every call; ActionThread acts only on codes 4 and 6.
     */
    public void runAsync(int func, Object extra) {
        new ActionThread(this, func, extra).start();
    }

    void sendConnectorsRequest(List connectors) {
        SDTask task = new SDTask(SdTaskType.GET_AVAILABLE_CONNECTORS, null);
        task.setCallback(this);
        task.setFlags(3);
        // This object is the task's callback, so the answer comes back through onSearchResult.
        this.clientContext.getTaskExecutor().submitWithCallback(task, true, connectors);
    }

    void createAccount(FeedEntry connector) {
        this.connector = connector;
        createAccount();
    }

    public void createAccount() {
        Bundle extra = new Bundle();
        // The connector's field 11 is read before fillAccountSettings merges the params into the
        // connector, so the merge cannot change the "_connector" value.
        extra.putString("_connector", connector.getString(11));
        fillCredentials(extra);
        Z7Account account = this.clientContext.newAccount(-1);
        this.account = account;
        account.accountType = null;
        account.setLoginExtras(extra);
        fillAccountSettings(connector);
        configure(account);

        // Flag 89 and the new account's id under 54 are written into the connector before
        // registration, so the account handler receives both.
        connector.put(89, Boolean.valueOf(true));
        connector.put(54, Integer.valueOf(account.accountId));
        this.clientContext.getAccountHandler().registerOrLookup(connector, account, this);
    }

    protected void configure(Z7Account account) {
    }

    protected void fillCredentials(Bundle extra) {
        // With no params the bundle carries only "_connector".
        if (this.feedEntry != null) {
            extra.putString("username", this.feedEntry.getString(20));
            extra.putString("password", this.feedEntry.getString(15));
        }
    }

    protected void fillAccountSettings(FeedEntry accountSettings) {
        if (this.feedEntry != null) {
            accountSettings.merge(this.feedEntry);
        }
    }

    /**
     * Needs a non-empty list; onSearchResult checks the size before it calls selectConnector.
     */
    protected FeedEntry firstParams(List connectors) {
        return new FeedEntry((FeedEntry) connectors.get(0));
    }

    /** The connector to make the account for, or null when none fits. */
    public FeedEntry selectConnector(List connectors) {
        return firstParams(connectors);
    }

    @Override
    public void onSearchResult(SDTask task, Result result) {
        SdTaskType actionId;
        Failure err = null;
        FeedEntry connInfo;
        actionId = task.getType();
        // A Failure stored under 10009 becomes the reported error when the result is not raw;
        // otherwise err stays null.
        Object errObj = task.getValue(10009);
        if (errObj != null && (errObj instanceof Failure)) {
            err = (Failure) errObj;
        }
        // Results for other task types are ignored.
        if (actionId == SdTaskType.GET_AVAILABLE_CONNECTORS) {
            if (Result.isRaw(result)) {
                Z7Logger.finest(TAG, "Get Connectors Done.");

                List connectors = task.getEntry(10009).getList(36);
                if (connectors != null && connectors.size() > 0) {
                    connInfo = selectConnector(connectors);
                    if (connInfo != null) {
                        // Only this path continues the attempt; every other path for this task
                        // type reaches onGetConnectorsFailed, for example an empty list with
                        // NO_CONNECTORS.
                        runAsync(6, connInfo);
                        return;
                    }
                    err = new Failure(ErrorCode.NO_CONNECTORS);
                } else {
                    err = new Failure(ErrorCode.NO_CONNECTORS);
                }
            }
            onGetConnectorsFailed(err);
        }
    }

    public void onGetConnectorsFailed(Failure err) {
        onConnectorsFailed(err);
    }

    public void onConnectorsFailed(Failure err) {
        markFinished(err);
    }

    /**
     * Does not cancel the timer itself; markFinishedWithError cancels it before calling this.
     */
    public void onLoginFailed(Failure err) {
        finished = true;
    }

    @Override
    public void onChanged(int requestId, boolean success) {
        Z7Logger.fine(TAG, "ResponseListener id:" + requestId + " proceed:" + success);
        // Requests 4 and 7 end the attempt as a login failure with a null Failure, whatever the
        // success flag says.
        switch (requestId) {
            case 4:
            case 7:
                markFinishedWithError((Failure) null);
                break;
            default:
                break;
        }
    }

    public void markFinished(Failure err) {
        cancelTimer();
        finished = true;
    }

    public void markFinishedWithError(Failure err) {
        cancelTimer();
        onLoginFailed(err);
    }

    public void markFinishedNow() {
        cancelTimer();
        finished = true;
    }

    public void onTimeoutStep(int step) {
        markFinishedNow();
    }
}
