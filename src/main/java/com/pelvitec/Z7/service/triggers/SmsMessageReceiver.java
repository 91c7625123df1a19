package com.pelvitec.Z7.service.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsMessage;

import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.service.AbstractDebugConfig;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.DebugConfigFactory;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfigImpl;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.provisioning.TransportProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manages receiving SMS messages and triggering Z7 to start itself when a message
 * containing the correct trigger data is found.
 */
public class SmsMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the SMS is parsed and services are
        // started.
        PowerManager.WakeLock lock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.valrevio.Z7.WakeLock.SmsTrigger");
        lock.acquire();
        try {
            processIntent(context, intent);
        } finally {
            // The lock is released in finally, so an exception during processing does not leave it
            // held.
            lock.release();
        }
    }

    private void processIntent(Context context, Intent intent) {
        List<SmsMessage> smsMessages = extractMessages(intent);
        List<Trigger> triggers = findTriggers(smsMessages, context);
        // abortBroadcast works only on an ordered broadcast. It is called only when at least one
        // trigger matched, so ordinary SMS messages still reach other receivers.
        if (!triggers.isEmpty() && isOrderedBroadcast()) {
            Z7Logger.info("SmsMsgRcvr", "Consuming SMS due to recognized trigger");
            abortBroadcast();
        }
        // Services start after the broadcast is aborted, one per trigger found. A single SMS can
        // therefore start several.
        for (Trigger t : triggers) {
            startTriggerService(context, t);
        }
    }

    // Reads the SMS messages carried in the intent's PDUs
    private List<SmsMessage> extractMessages(Intent i) {
        List<SmsMessage> result = new ArrayList<SmsMessage>();
        try {
            Bundle extras = i.getExtras();
            if (extras != null) {
                // A missing extras bundle or pdus entry yields an empty list. PDUs that cannot be
                // parsed are skipped.
                byte[][] pdus = (byte[][]) extras.get("pdus");
                if (pdus != null) {
                    for (byte[] pdu : pdus) {
                        SmsMessage message = SmsMessage.createFromPdu(pdu);
                        if (message != null) {
                            result.add(message);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, for example a cast error on the pdus extra, is logged. The messages
            // read up to that point are still returned.
            Z7Logger.warning("SmsMsgRcvr", "Failed reading SMS messages from PDUs", e);
        }
        return result;
    }

    // Tries to detect SMS trigger(s) from SMS messages
    private List<Trigger> findTriggers(List<SmsMessage> messages, Context context) {
        Set<Integer> clientIds = ClientConfigManager.getInstance(context).getClientIds();
        List<Trigger> triggers = new ArrayList<Trigger>();
        // Every client is matched against every message, because each client has its own prefix
        // and decryption key.
        for (int clientId : clientIds) {
            try {
                // Failures here are swallowed, and only this client is skipped. A null prefix also
                // ends up here, since the matcher constructor rejects it.
                String prefix = loadPrefix(context, clientId);
                byte[] transportSettings = loadTransportSettings(context, clientId);
                SmsTriggerMatcher matcher = new SmsTriggerMatcher(
                        clientId, prefix, transportSettings);
                for (SmsMessage m : messages) {
                    Trigger trigger = matcher.matchTrigger(m);
                    if (trigger != null) {
                        Z7Logger.info("SmsMsgRcvr",
                                "Found trigger from SMS message: " + trigger);
                        triggers.add(trigger);
                    }
                }
            } catch (Exception e) {
                // skip clients whose settings cannot be loaded
            }
        }
        return triggers;
    }

    private String loadPrefix(Context context, int clientId) {
        Z7Preferences globalPrefs = PreferencesFactory.getGlobalPreferences(context);
        PreferenceStore prefStore = new PreferenceStore(globalPrefs);
        // The trigger prefix comes from the global server configuration, adjusted by this client's
        // debug settings.
        AbstractDebugConfig debug = DebugConfigFactory.create(
                ClientConfigManager.getInstance(context).getClientConfig(clientId).getDebugSettings());
        ServerConfigImpl serverConfig = new ServerConfigImpl(prefStore, debug);
        return serverConfig.getSmsTriggerAddress();
    }

    private byte[] loadTransportSettings(Context context, int clientId)
            throws IOException {
        Z7Preferences clientPrefs = PreferencesFactory.getClientPreferences(context,
                clientId);
        // A missing or malformed blob throws here, and findTriggers skips the client.
        byte[] transportSettingsBlob = (byte[]) clientPrefs.getValue(
                "client.transport.settings");
        FeedEntry transportSettingsBlobEntry =
                (FeedEntry) DataSerializer.deserialize(transportSettingsBlob);
        // Element 4 of the deserialized entry is expected to be the TransportProfile. Its key data
        // is the key used to decrypt triggers.
        TransportProfile transportProfile = (TransportProfile) transportSettingsBlobEntry.getObject(4);
        return transportProfile.getKeyData();
    }

    private void startTriggerService(Context context, Trigger t) {
        Intent serviceStart = new Intent("com.valrevio.Z7.action.SERVICE_AUTO_START",
                null, context, Z7Service.class);
        serviceStart.putExtra(Intent.EXTRA_INTENT, "com.valrevio.Z7.action.SERVICE_AUTO_START");
        // The Trigger is passed as a Parcelable extra, so it must survive a write and read through
        // its Parcel form.
        serviceStart.putExtra("trigger", t);
        context.startService(serviceStart);
    }
}
