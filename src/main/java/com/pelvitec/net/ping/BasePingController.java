/*
 * Keeps the set of folders a ping should watch, keyed by server id, and logs the whole set after
 * each subscribe or unsubscribe. The list and single-folder subscribe forms both end in the array
 * form. Subclasses read the map through getSubscriptions and add the pinging itself.
 */
package com.pelvitec.net.ping;

import com.pelvitec.activesync.SyncSession;
import com.pelvitec.eas.model.Folder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BasePingController implements PingControl {

    /**
     * Maps server id to Folder, so a second folder with the same id replaces the first.
     */
    private Map folders = new HashMap();
    protected SyncSession client;

    public BasePingController(SyncSession client) {
        this.client = client;
    }

    private void logFolders() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("subscribed to folders: ");
        for(Iterator i = folders.values().iterator(); i.hasNext();) {
            Folder f = (Folder)i.next();
            sb.append(f.getName() + " (" + f.getServerId() + ");");
        }
        client.getLogger().debug("BASE_PING_CONTROLLER", sb.toString());
    }

    public void subscribe(Folder[] folders) {
        client.getLogger().debug("BASE_PING_CONTROLLER", "subscribing to folders: ");
        for (int i = 0; i < folders.length; i++) {
            // Null entries are skipped rather than failing.
            if (folders[i] == null) continue;
            client.getLogger().debug("BASE_PING_CONTROLLER", "subscribing to folder: " + folders[i].getName() + " (" + folders[i].getServerId() + ")");
            this.folders.put(folders[i].getServerId(), folders[i]);
        }
        logFolders();
    }

    public void unsubscribe(Folder[] folders) {
        client.getLogger().debug("BASE_PING_CONTROLLER", "unsubscribing folders: ");
        for (int i = 0; i < folders.length; i++) {
            if (folders[i] == null) continue;
            client.getLogger().debug("BASE_PING_CONTROLLER", "unsubscribing folder: " + folders[i].getName() + " (" + folders[i].getServerId() + ")");
            this.folders.remove(folders[i].getServerId());
        }
        logFolders();
    }
    
    public void subscribe(List folders) {
        // The list must hold only Folder objects, or toArray throws ArrayStoreException.
        subscribe((Folder[])folders.toArray(new Folder[folders.size()]));
    }

    public void subscribe(Folder folder) {
        subscribe(new Folder[]{folder});
    }

    public void unsubscribeAll() {
        client.getLogger().debug("BASE_PING_CONTROLLER", "unsubscribing ALL folders: ");
        folders.clear();
    }

    /**
     * Returns the live map, not a copy, so callers see later changes.
     */
    public Map getSubscriptions() {
        return folders;
    }
    
    public Folder[] getSubscribedFolders() {
        // The order follows HashMap iteration, not the order of subscription.
        return (Folder[])folders.values().toArray(new Folder[0]);
    }
    
}
