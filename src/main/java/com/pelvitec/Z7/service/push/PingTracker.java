package com.pelvitec.Z7.service.push;

import android.content.Context;

import com.pelvitec.codec.Base64;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class PingTracker {
    // List of all Ping Registrations
    private static ArrayList registrations;

    private PingTracker() {
    }

    /**
     * Check if the supplied <code>serviceId</code> is in the list of current
     * registered Ping Notifications.
     */
    public synchronized static boolean isRegistered(Context context,
            String serviceId, String serviceKey) {
        ArrayList list = loadRegistrations(context);
        int index = indexOfRegistration(list, serviceId, serviceKey);
        return (index != -1);
    }

    /**
     * Add the supplied <code>serviceId</code> to the list of current
     * registrations.
     */
    public synchronized static void register(Context context, String serviceId, String serviceKey) {
        ArrayList regs = loadRegistrations(context);

        int index = indexOfRegistration(regs, serviceId, serviceKey);
        if (index == -1) {
            FeedEntry entry = new FeedEntry();

            entry.putString(20, serviceId);
            entry.putString(15, serviceKey);

            regs.add(entry);
            saveRegistrations(context, regs);
        }
    }

    /**
     * Remove the supplied <code>serviceId</code> from the list of current
     * registrations.
     */
    public synchronized static void unregister(Context context, String serviceId, String serviceKey) {
        ArrayList regs = loadRegistrations(context);

        int index = indexOfRegistration(regs, serviceId, serviceKey);
        if (index != -1) {
            regs.remove(index);
            saveRegistrations(context, regs);
        }
    }

    /**
     * Return the number of Ping Registrations in the system.
     */
    public static int countRegistrations(Context context) {
        ArrayList regs = loadRegistrations(context);
        return regs.size();
    }

    /**
     * Find the index of the Registration-Entry corresponding to the Service-Id
     * supplied in the argument. If no such entry exists, return -1
     */
    private synchronized static int indexOfRegistration(List list,
            String serviceId, String serviceKey) {
        for (int i = 0; i < list.size(); i++) {
            FeedEntry entry = (FeedEntry) list.get(i);

            String id = entry.getString(20);
            String key = entry.getString(15);

            if (serviceId.equals(id) && serviceKey.equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Load the ArrayList that stores all current Ping Registrations. If nothing
     * is stored yet, an empty ArrayList will be returned.
     */
    @SuppressWarnings("unchecked")
    private synchronized static ArrayList loadRegistrations(Context context) {
        if (registrations != null) {
            return registrations;
        }

        Z7Preferences p = PreferencesProvider.forAccount(context,
                252);
        String str = p.getString("ping_svc_list", "");
        if (str.equals("")) {
            registrations = new ArrayList();
        } else {
            try {
                registrations = (ArrayList) Serializer
                        .deserialize(Base64.decode(str));
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientPingTracker",
                            "Error Decoding Ping Registration List", e);
                }

                registrations = new ArrayList();
            }
        }

        return registrations;
    }

    /**
     * Save the ArrayList that stores all current Ping Registrations.
     */
    private synchronized static void saveRegistrations(Context context,
            ArrayList list) {

        byte[] b;
        try {
            b = Serializer.serialize(list);

            b = Base64.encode(b);
            String str = new String(b);

            Z7Preferences p = PreferencesProvider.forAccount(context,
                    252);
            p.edit().putString("ping_svc_list", str).commit();
        } catch (IOException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientPingTracker",
                        "Error Saving Ping Registration List", e);
            }
        }
    }
}
