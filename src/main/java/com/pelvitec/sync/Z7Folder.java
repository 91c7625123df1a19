package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;

/**
 * Implementation of Z7Folder for synchronizing folders between a mobile device and server
 */
public class Z7Folder extends SyncItemData {

    public Z7Folder() {
    }

    public Z7Folder(int capacity) {
        super(capacity);
    }

    public Z7Folder(IntArrayMap obj) {
        super(obj);
    }

    /**
     * sets the Folder name in the key map
     *
     * @param folderName String value containing the folder name
     * @return Z7_OK
     */
    public Result setFolderName(String folderName) {
        put(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME, folderName);
        return Result.Z7_OK;
    }

    /**
     * returns the string value of the folder name key map
     *
     * @return String value mapped to the folder name key map or null
     */
    public String getFolderName() {
        return (String) get(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME);
    }

    /**
     * returns if the key map was previously set with a folder name
     *
     * @return boolean value to represent if folder name was set in key map
     */
    public boolean hasFolderName() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME);
    }

    /**
     * verifies if the folder is a predefined folder (id 0 to 100)
     *
     * @param folderId int value containing the folder ID to investigate
     * @return true if the folder is predefined, otherwise false
     */
    public static boolean isPredefinedFolderId(int folderId) {
        // The range is inclusive: 0 and 100 are predefined, while -1 and 101 are not.
        return folderId >= 0 && folderId <= 100;
    }

    /**
     * verifies if the folder id is one of the predefined folders that should not be synced
     *
     * @param folderId int value containing the folder ID to investigate
     * @return true if the folder is neverSync folder, otherwise false
     */
    public static boolean isNeverSyncPredefindedFolderId(int folderId) {
        // Predefined ids other than 0, 1, 3 and 5 are never synced. For example, 2 and 100 give
        // true, and 1 and 101 give false.
        boolean isSpecialFolder = isPredefinedFolderId(folderId);
        if (!isSpecialFolder) return false;
        return ((folderId != 0)
                && (folderId != 1)
                && (folderId != 3)
                && (folderId != 5));
    }

    /**
     * Does nothing
     *
     * @param folder Z7Folder containing the adds to apply
     * @return Z7_OK
     */
    public Result applyAdds(Z7Folder folder) {

        return Result.Z7_OK;
    }

    /**
     * Copies all non-null values of the given folder into this folder
     *
     * @param folder Z7Folder containing the updates to apply
     * @return Z7_OK
     */
    public Result applyUpdates(Z7Folder folder) {
        // A null folder changes nothing.
        if (folder == null) {
            return Result.Z7_OK;
        }
        int count = folder.size();

        for (int i = 0; i < count; i++) {
            Object newObj = folder.getAt(i);

            // Null values are skipped, so an update can add or overwrite keys but never clear one.
            if (newObj != null) {

                int nTmpKey = folder.getKeyAt(i);
                put(nTmpKey, newObj);
            }
        }
        return Result.Z7_OK;
    }

    /**
     * Does nothing
     *
     * @param folder Z7Folder containing the deletes to apply
     * @return Z7_OK
     */
    public Result applyDeletes(Z7Folder folder) {
        return Result.Z7_OK;
    }

    /**
     * Test for if the current Z7Folder is a valid object
     *
     * @return true is the Folder object is valid, else false
     */
    public boolean isValidObject() {
        return super.validate();
    }
}
