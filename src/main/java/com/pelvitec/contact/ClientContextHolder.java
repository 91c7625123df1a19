/*
 * Builds and owns one client's runtime. The constructor wires an account cache, telephony and
 * server settings, a connection context and the ClientContext engine. It then starts every cached
 * account, pushes the device time zone into each account's settings, applies policies, schedules a
 * daily prune task and, when enabled, a recurring upgrade check. All of this runs in the
 * constructor in a fixed order, so the engine is fully set up before the holder is returned.
 * getEngine and getClientContext return the same engine.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.AbstractDebugConfig;
import com.pelvitec.token.ShortRecord;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.DebugConfigFactory;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.ItemFactory;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.policies.PolicyUtils;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfigImpl;
import com.pelvitec.Z7.service.settings.TelephonyAccountInfo;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.task.QueuingTaskProcessor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingHandler;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.TransportNackHandler;

import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class ClientContextHolder implements ClientContextProvider
{
    private ClientContext engine;
    private AccountCache accountCache;
    private final int clientId;
    private UpgradeCheckManager upgradeChecker;

    public ClientContextHolder(int clientId, AppContext appContext, Looper serviceLooper)
    {
        this.clientId = clientId;

        // The same task processor instance goes to both the connection context and the engine.
        QueuingTaskProcessor taskProcessor = new QueuingTaskProcessor();

        ItemFactory itemFactory = new ItemFactory(this);
        accountCache = new AccountCache(clientId, appContext.getContext(), appContext.getIntentSender(), appContext.getCallbackSender(), itemFactory);
        // Debug settings come from this client's configuration and feed both the telephony info
        // and the server config built next.
        AbstractDebugConfig debugConfig = DebugConfigFactory.create(ClientConfigManager.getInstance(appContext.getContext()).getClientConfig(clientId).getDebugSettings());
        TelephonyAccountInfo info = new TelephonyAccountInfo((TelephonyManager) appContext.getContext().getSystemService(Context.TELEPHONY_SERVICE), debugConfig);
        ServerConfigImpl serverConfig = new ServerConfigImpl(appContext.getConfigFactory().getConfig(clientId), debugConfig);
        TransportSettings transportSettings = new TransportSettings(clientId, appContext, serverConfig, info, accountCache, ConnectionContext.maxRetries);

        ConnectionContext connectionContext = new ConnectionContext(clientId, appContext, serverConfig, transportSettings, accountCache, taskProcessor, serviceLooper, info);
        engine = new ClientContext(clientId, connectionContext, accountCache, taskProcessor);

        // The engine can only be registered as listener here, because the connection context had
        // to exist first to be passed into the engine's constructor.
        connectionContext.setListener(this.engine);

        FilterTransport transport = connectionContext.getTransport();
        AccountCache accountList = engine.getAccountList();
        transport.addHandler(new TransportNackHandler(connectionContext, accountList, engine.getAccountHandler()));

        // Integer division of the raw offset in milliseconds gives whole minutes, truncated toward
        // zero; for example 19,800,000 ms becomes 330 and -18,000,000 ms becomes -300.
        ShortRecord timezoneMinutes = new ShortRecord( (short) (CommonUtils.getDefaultTimeZone().getRawOffset() / 60 / 1000));

        // Each account is initialized against the engine and its services are started before the
        // time zone and calendar steps, which read its service manager, settings mediator and data
        // stores.
        for (Z7Account account : (Collection<Z7Account>) accountList.getAllAccounts())
        {
            account.initialize(this.engine);

            account.getServices();
            account.startServices();

            this.applyPolicy(account, timezoneMinutes);

            if (account.isCalendarReady())
            {
                // Only accounts whose calendar is ready get data store 257 loaded and its event
                // changes queued.
                account.getServiceDataStore((short) 257);

                ((ClientCalendarSyncDataStore) account.getServices().getDataStore((short) 257)).loadMap();
                ((ClientCalendarSyncDataStore) account.getServices().getDataStore((short) 257)).queueEventChanges();
            }

            // Accounts with status 5 have their sync queue processed right away.
            if (account.status == 5)
                account.processSyncQueue();
        }

        // Policies are applied once more across the whole account list after every account has
        // been started.
        PolicyUtils.applyPolicy(accountList.getAllAccounts(), this.engine);

        Z7Preferences accountPrefs = PreferencesFactory.getClientPreferences(appContext.getContext(), clientId);
        // A stored value of 0 means no prune time has been recorded for this client yet.
        long lastTaskTimestamp = accountPrefs.getLong("prune_last_timestamp", 0);
        SDTask sdLocalTask = new SDTask(SdTaskType.PRUNE_DATA, null);
        sdLocalTask.setFlags(1);

        Date date = new Date();
        if (lastTaskTimestamp == 0)
        {
            Random random = new Random();
            // Picks a random point within the last 24 hours; nextInt(86400) times 1000 is at most
            // 86,399,000, which stays within int range before the subtraction.
            lastTaskTimestamp = date.getTime() - random.nextInt(24 * 60 * 60) * 1000;
            Z7Logger.finest("Z7ClientCore", "Setting first virtual prune task time to " + new Date(lastTaskTimestamp));
            accountPrefs.newEditor().putLong("prune_last_timestamp", lastTaskTimestamp).commit();
        }

        // The delay runs until 24 hours after the last prune, or is 0 when more than a day has
        // passed; for example, a prune 10 hours ago gives a delay of 14 hours.
        long diff = date.getTime() - lastTaskTimestamp;
        if (diff > 24 * 60 * 60 * 1000)
            diff = 0;
        else
            diff = 24 * 60 * 60 * 1000 - diff;
        connectionContext.getTaskManager().schedule(sdLocalTask, diff);
        connectionContext.getTaskExecutor().submitRollLogs(appContext.getContext());

        // The check is scheduled only when the configured interval in minutes is positive.
        if (isUpgradeCheckEnabled())
            scheduleUpgradeCheck();

        Z7Logger.info("Z7ClientCore", connectionContext.getClientInfo());
    }

    private boolean isUpgradeCheckEnabled()
    {
        return engine.getUpgradePreferences().getCheckIntervalMin() > 0;
    }

    /**
     * Compares the account's value for setting 0, field 0 and 17, with the device time zone in
     * minutes. When they differ, it writes the new value and sends that settings mediator through
     * the account session's task executor. An account with no handler for setting 0 is left
     * unchanged.
     */
    protected void applyPolicy(Z7Account account, ShortRecord timezoneMinutes)
    {
        short settingId = (short) 0;

        SettingHandler settingHandler = account.getServiceManager().getSettingHandler(settingId);
        if (settingHandler != null)
        {
            Setting desiredSetting = new Setting(settingId, 0, 17);
            Object[] args = new Object[1];
            short[] flags = new short[1];

            // After this call args[0] is read back as the current ShortRecord value to compare
            // against.
            settingHandler.applyAllFlags(desiredSetting, args, flags);
            ShortRecord value = (ShortRecord) args[0];
            if (!timezoneMinutes.matches(value))
            {
                account.getSettingsMediator(settingId).putValue(0, 17, timezoneMinutes, false);

                Vector settings = new Vector();
                settings.addElement(account.getSettingsMediator(settingId));

                account.getSession().getTaskExecutor().sendSettings(settings);
            }
        }
    }

    /**
     * On the first run it stores now, so the first check waits a full interval. It then starts an
     * UpgradeCheckManager with the interval in milliseconds and the computed initial delay.
     */
    private void scheduleUpgradeCheck()
    {
        Z7Preferences accountPrefs = PreferencesFactory.getClientPreferences(engine.getContext(), clientId);
        long clientUpgradeLastAlert = accountPrefs.getLong("upgrade_last_check", 0);
        long now = System.currentTimeMillis();

        if (clientUpgradeLastAlert == 0)
        {
            accountPrefs.newEditor().putLong("upgrade_last_check", now).commit();
            clientUpgradeLastAlert = now;
        }

        long upgradeCheckInterval;
        long checkInterval = engine.getUpgradePreferences().getCheckIntervalMin();

        // Minutes become milliseconds in long arithmetic because checkInterval is a long; 1440
        // minutes gives 86,400,000 ms.
        if (checkInterval == 0)
            upgradeCheckInterval = 25 * 60 * 60 * 1000;
        else
            upgradeCheckInterval = 60 * 1000 * checkInterval;

        Z7Logger.info("Z7ClientCore", "Upgrade check interval is " + upgradeCheckInterval / 60 / 1000 + " minutes");

        // This is the time left until the next check, or 0 when one is overdue; with a 1440-minute
        // interval and a last check 1 hour ago, the delay is 23 hours.
        long diff = now - clientUpgradeLastAlert;
        if (diff >= upgradeCheckInterval)
            diff = 0;
        else
            diff = upgradeCheckInterval - diff;

        upgradeChecker = new UpgradeCheckManager(engine, upgradeCheckInterval);
        upgradeChecker.start(diff);
    }

    public ClientContext getEngine()
    {
        return engine;
    }

    /**
     * Returns the same engine as getEngine.
     */
    public ClientContext getClientContext()
    {
        return engine;
    }
}
