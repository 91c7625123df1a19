/*
 * Keeps the subscribed folders in a map keyed by each folder's server id. Subscribing a folder
 * whose id is already present replaces the earlier entry, and unsubscribing removes by id alone.
 * The single-folder and list overloads wrap their argument in an array and pass it to the array
 * versions. The array versions skip null entries and log the resulting set. Subclasses reach the
 * live map through getSubscribedFoldersMap and the service through the protected field.
 */
package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.protocol.entity.Folder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IPingController native implementation
 */
public abstract class BasePingController implements IPingController {

    protected EasSyncService mService;
    /**
     * A HashMap keyed by server id, so folders come back from getSubscribedFolders in no fixed
     * order.
     */
    private Map<String, Folder> mFoldersMap;
    public static final String TAG = "BASE_PING_CONTROLLER";

    public BasePingController(EasSyncService service) {
        mFoldersMap = new HashMap<String, Folder>();
        mService = service;
    }

    public EasSyncService getEasSyncService() {
        return mService;
    }

    private void logSubscribedFolders() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("subscribed to folders: ");
        for (Folder folder : mFoldersMap.values()) {
            sb.append(folder.getDisplayName() + " (" + folder.getServerId() + ");");
        }
        mService.getLogger().d(TAG, sb.toString());
    }

    @Override
    public void subscribe(Folder[] folders) {
        mService.getLogger().d(TAG, "subscribing to folders: ");
        for (Folder folder : folders) {
            if (folder != null) {
                mService.getLogger().d(TAG,
                        "subscribing to folder: " + folder.getDisplayName() + " ("
                                + folder.getServerId() + ")");
                // A later folder with the same server id overwrites this entry rather than adding
                // a second one.
                mFoldersMap.put(folder.getServerId(), folder);
            }
        }
        logSubscribedFolders();
    }

    @Override
    public void subscribe(Folder folder) {
        Folder[] array = new Folder[1];
        array[0] = folder;
        subscribe(array);
    }

    @Override
    public void unsubscribe(Folder[] folders) {
        mService.getLogger().d(TAG, "unsubscribing folders: ");
        for (Folder folder : folders) {
            if (folder != null) {
                mService.getLogger().d(TAG,
                        "unsubscribing folder: " + folder.getDisplayName() + " ("
                                + folder.getServerId() + ")");
                // Only the server id has to match, so the passed object need not be the one that
                // was subscribed.
                mFoldersMap.remove(folder.getServerId());
            }
        }
        logSubscribedFolders();
    }

    @Override
    public void unsubscribe(List<Folder> unsubscribeFolders) {
        Folder[] array = new Folder[unsubscribeFolders.size()];
        // toArray fills the presized array because it fits, so the result has exactly the list's
        // size, and any null elements are then skipped.
        array = unsubscribeFolders.toArray(array);
        unsubscribe(array);
    }

    @Override
    public void unsubscribe(Folder folder) {
        Folder[] array = new Folder[1];
        array[0] = folder;
        unsubscribe(array);
    }

    @Override
    public void unsubscribeAll() {
        mService.getLogger().d(TAG, "unsubscribing ALL folders: ");
        // Unlike the other unsubscribe paths, this one does not log the emptied set.
        mFoldersMap.clear();
    }

    public Map<String, Folder> getSubscribedFoldersMap() {
        // Returns the live map, so changes made by callers alter the subscriptions directly.
        return mFoldersMap;
    }

    @Override
    public Folder[] getSubscribedFolders() {
        Folder[] result = new Folder[0];

        // Given a zero-length array, toArray allocates one sized to the map, so an empty map gives
        // an empty array.
        result = mFoldersMap.values().toArray(result);

        return result;
    }
}
