/*
 * Keeps the account's folder list in preferences, one entry per folder, keyed by the decimal
 * string of the folder's hashCode, with a Base64 text value holding a binary record. update
 * applies one sync batch of new, changed and deleted folders through a single editor, then drops
 * the in-memory list and rebuilds it with restore. restore decodes every stored entry only when
 * the cached list is null, but on each call it reapplies the account's contacts and calendar
 * service settings to the syncable flags. getFolder searches only the cached list, so it finds
 * nothing until restore has run.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.shared.PreferenceEntry;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.codec.Base64;
import com.pelvitec.codec.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FolderSerializer {

    private static final String TAG = "FolderSerializer";
    private Z7Preferences mPreferences;
    private KeyMapper mKeyMapper;
    private EASAccount mAccount;

    /**
     * Cached folder list; null means restore must rebuild it from preferences.
     */
    private List<Folder> mFolders;

    public FolderSerializer(Z7Preferences preferences, KeyMapper mapper, EASAccount z7Account) {
        mPreferences = preferences;
        mKeyMapper = mapper;
        mAccount = z7Account;
    }

    public void update(ExchangeSyncContent<Folder> foldersList) {
        if (foldersList != null && foldersList.hasChanges()) {
            // Load folders into preferences
            PreferenceEditor editor = mPreferences.edit();

            // Store new folders
            for (Folder folder : foldersList.getNewItems()) {
                storeFolder(folder, editor);
            }
            // Store changed folders
            for (Folder folder : foldersList.getChanged()) {
                storeFolder(folder, editor);
            }

            // Remove deleted folders
            restore();
            // restore runs first so getFolder has a loaded list to match deleted server ids
            // against; the key removed is the string form of that cached folder's hashCode.
            for (Folder folder : foldersList.getDeleted()) {
                Folder f = getFolder(folder.getServerId());
                if (f != null) {
                    editor.remove(String.valueOf(f.hashCode()));
                    // Remove from ping subscription
                    mAccount.getEasService().getPingController().unsubscribe(f);
                }
            }

            // Commit changes to storage
            editor.commit();

            // Reset folder list to reload from storage
            mFolders = null;
            // Reload the folder list
            restore();
        }
    }

    /**
     * Persists the flag at once; a null folder is ignored. For contacts and calendar folders,
     * later restore or getFolder calls can override the value from the account's service settings.
     */
    public void setFolderSyncMode(Folder folder, boolean mode) {
        if (folder != null) {
            // Set the new value
            folder.setSyncable(mode);
            // Store in preferences
            PreferenceEditor editor = mPreferences.edit();
            storeFolder(folder, editor);
            // Store the folder changes
            editor.commit();
        }
    }

    private void save(List<Folder> folders) {
        PreferenceEditor editor = mPreferences.edit();
        for (Folder f : folders) {
            storeFolder(f, editor);
        }
        editor.commit();

        mFolders = folders;
    }

    private void storeFolder(Folder f, PreferenceEditor editor) {
        // The record from getData is Base64-encoded with flags 0 and stored as UTF-8 text; a
        // folder whose hashCode equals an existing key overwrites that entry.
        byte[] encode = Base64.encode(getData(f), 0);
        try {
            String s = new String(encode, 0, encode.length, "UTF-8");
            editor.putString(String.valueOf(f.hashCode()), s);
        } catch (UnsupportedEncodingException e) {
            Z7Logger.w(TAG, "", e);
        }
    }

    /**
     * Linear search by server id that never loads from storage, so it returns null if the list is
     * not cached or nothing matches; a match has its syncable flag refreshed before it is
     * returned.
     */
    public Folder getFolder(String folderServerKey) {

        if (mFolders != null) {
            for (Folder folder : mFolders) {
                if (folder.getServerId().equals(folderServerKey)) {
                    return setFolderSyncable(folder);
                }
            }
        }
        return null;
    }

    public List<Folder> getFoldersByContentTarget(ExchangeSyncTask.SyncTarget contentTarget) {

        List<Folder> result = new LinkedList<Folder>();

        // restore guarantees a loaded list; the result is a new list, so adding to or removing
        // from it leaves the cache untouched.
        for (Folder folder : restore()) {
            if (folder.getContentTarget() == contentTarget) {
                result.add(folder);
            }
        }
        return result;
    }

    public List<Folder> restore() {

        if (mFolders == null) {
            List<Folder> folders = new LinkedList<Folder>();

            Map<String, PreferenceEntry> all = mPreferences.getAllPreferences();

            for (PreferenceEntry value : all.values()) {
                // The entry's string form is decoded as Base64; entries that fail to parse come
                // back null from restoreFolder and are skipped.
                byte[] decode = Base64.decode(value.toString(), 0);
                Folder folder = restoreFolder(decode);
                if (folder != null) {
                    folders.add(folder);
                }
            }

            mFolders = folders;
        }
        // Runs on cached lists too, so service setting changes reach the flags on every call.
        updateSyncableFlag();
        return mFolders;
    }

    private void updateSyncableFlag() {
        if (mFolders != null) {
            for (Folder folder : mFolders) {
                setFolderSyncable(folder);
            }
        }
    }

    private Folder restoreFolder(byte[] data) {
        if (data == null) {
            return null;
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bytes);

        Folder folder = new Folder();
        try {
            // Fields are read in the exact order getData writes them: three UTF strings, an int
            // type, then a boolean.
            folder.setDisplayName(readString(dis));
            folder.setServerId(readString(dis));
            folder.setParentId(readString(dis));
            folder.setType(dis.readInt());
            
            // In case the DB is corrupted, avoid EOFExceptioin
            if (dis.available()>0) {
                // Records without the trailing boolean keep whatever syncable value a new Folder
                // has instead of failing.
                folder.setSyncable(dis.readBoolean());
            }
        } catch (IOException e) {
            Z7Logger.w(TAG, "", e);
            return null;
        } finally {
            IoUtils.closeQuietly(dis);
        }
        return folder;
    }

    /**
     * Returns null for a null folder or when any write throws.
     */
    private byte[] getData(Folder folder) {
        byte[] b_arr;

        if (folder == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bout);

        try {
            writeString(dos, folder.getDisplayName());
            writeString(dos, folder.getServerId());
            writeString(dos, folder.getParentId());
            dos.writeInt(folder.getType());
            dos.writeBoolean(folder.isSyncable());
            b_arr = bout.toByteArray();

        } catch (IOException e) {
            b_arr = null;
            Z7Logger.w(TAG, "", e);
        } finally {
            IoUtils.closeQuietly(dos);
        }
        return b_arr;
    }

    private String readString(DataInputStream dis) throws IOException {
        String value = dis.readUTF();

        // The literal text "null" marks a null field, so a real value equal to "null" is also read
        // back as null.
        if (getStringValue(null).equals(value)) {
            value = null;
        }
        return value;
    }

    private void writeString(DataOutputStream dos, String value) throws IOException {
        // writeUTF rejects strings whose encoded form exceeds 65535 bytes with an IOException,
        // which makes getData return null.
        dos.writeUTF(getStringValue(value));
    }

    private String getStringValue(String value) {
        return value == null ? "null" : value;
    }

    private Folder setFolderSyncable(Folder folder) {
        // Contacts folders always mirror whether service 258 is enabled. Calendar folders are only
        // forced off when 257 is disabled and never switched on, so a stored true or false stays
        // when it is enabled. Other targets are left unchanged.
        switch (folder.getContentTarget()) {
        case Contacts:
            // Service type 258: contacts
            folder.setSyncable(mAccount.isServiceEnabled((short) 258));
            break;
        case Calendar:
            // Service type 257: calendar
            boolean calEnabled = mAccount.isServiceEnabled((short) 257);
            if (!calEnabled){
                folder.setSyncable(false);
            }
            break;
        default:
            break;
        }
        return folder;
    }
}
