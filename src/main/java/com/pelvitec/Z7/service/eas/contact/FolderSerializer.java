/*
 * Persists the folder list as Base64-encoded binary records in a preference store, keyed by each
 * folder's hashCode, and keeps an in-memory cached list. saveFolders applies a server change set
 * through one editor and then forces the cache to reload. getFolders loads the cache lazily and
 * reapplies feature state to every folder on each call. serializeFolder and deserializeFolder use
 * the same field order, and applyFolderState marks a calendar or contacts folder non-syncable when
 * its feature is not activated.
 */
package com.pelvitec.Z7.service.eas.contact;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.PreferenceEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.codec.Base64;
import com.pelvitec.codec.IoUtils;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.g.task.ItemType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FolderSerializer {
  private KeyMapper syncProvider;
  /**
   * Cached folder list, null until getFolders loads it; saveFolders sets it back to null.
   */
  private List folders;
  private EasAccount service;
  private Z7Preferences folderStore;
  
  public FolderSerializer(Z7Preferences store, KeyMapper syncProvider, EasAccount service) {
    this.folderStore = store;
    this.syncProvider = syncProvider;
    this.service = service;
  }
  
  /**
   * Deletions are matched against the cached list, which is loaded first. The cache is reloaded
   * after commit.
   */
  public void saveFolders(SyncChanges changes) {
    // Nothing is written for a null change set or one without changes.
    if (changes != null && changes.hasChanges()) {
      PreferenceEditor editor = folderStore.newEditor();
      for (Folder folder : (List<Folder>) (List) changes.getNewItems()) {
        writeFolder(folder, editor);
      }
      for (Folder folder : (List<Folder>) (List) changes.getUpdatedItems()) {
        writeFolder(folder, editor);
      }
      // findFolderByServerId searches only the cache and returns null while the cache is unloaded,
      // so the deletion lookup depends on this call.
      getFolders();
      for (Folder folder : (List<Folder>) (List) changes.getDeletedItems()) {
        Folder old = findFolderByServerId(folder.getServerId());
        if (old != null) {
          // Removal uses the cached folder's hashCode, the same key writeFolder used, and that
          // folder is also unsubscribed from the session state.
          editor.remove(String.valueOf(old.hashCode()));
          service.getSyncSession().getState().unsubscribe(new Folder[] { old });
        }
      }
      editor.commit();
      // getFolders loads only when the cache is null, so this is what makes the next call reread
      // the committed store.
      folders = null;
      getFolders();
    }
  }
  
  /**
   * Sets the syncable flag and commits this one folder at once; the cached list is not reset here.
   */
  public void saveFolder(Folder folder, boolean syncable) {
    if (folder != null) {
      folder.setSyncable(syncable);
      PreferenceEditor editor = folderStore.newEditor();
      writeFolder(folder, editor);
      editor.commit();
    }
  }
  
  /**
   * Stores the Base64 bytes as a UTF-8 string under the folder's hashCode. An encoding failure is
   * only logged, and that folder is not written.
   */
  private void writeFolder(Folder folder, PreferenceEditor editor) {
    byte[] tmp = Base64.encode(serializeFolder(folder), 0);
    try {
      String value = new String(tmp, 0, tmp.length, "UTF-8");
      editor.put(String.valueOf(folder.hashCode()), value);
    } catch (UnsupportedEncodingException e) {
      Z7Logger.warning("FolderSerializer", "", e);
    }
  }
  
  /**
   * Returns null when the cache is unloaded or no folder matches; a match is returned after its
   * feature state is applied.
   */
  public Folder findFolderByServerId(String serverId) {
    if (folders != null) {
      for (Iterator i = folders.iterator(); i.hasNext();) {
        Folder folder = (Folder) i.next();
        if (folder.getServerId().equals(serverId)) {
          return applyFolderState(folder);
        }
      }
    }
    return null;
  }
  
  /**
   * Loads the cache if needed and returns a new list, so changing the result does not change the
   * cache.
   */
  public List findFoldersByType(ItemType type) {
    List result = new LinkedList();
    
    for (Folder folder : (List<Folder>) getFolders()) {
      if (folder.getFolderClass() == type) {
        result.add(folder);
      }
    }
    return result;
  }
  
  /**
   * Loaded once and reused, but feature state is reapplied on every call. An entry that fails to
   * parse is skipped.
   */
  public List getFolders() {
    if (folders == null) {
      List caches = new LinkedList();
      for (PreferenceEntry entry : (Collection<PreferenceEntry>) folderStore.getEntries().values()) {
        // Each stored value's text is Base64-decoded and parsed, and entries that fail to parse
        // come back null.
        Folder folder = deserializeFolder(Base64.decode(entry.toString(), 0));
        if (folder != null) {
          caches.add(folder);
        }
      }
      folders = caches;
    }
    refreshFolderCache();
    return folders;
  }
  
  private void refreshFolderCache() {
    if (folders != null) {
      for (Folder folder : (List<Folder>) folders) {
        applyFolderState(folder);
      }
    }
  }
  
  /**
   * Reads the name, server id and parent id as UTF strings, then the type int. The syncable
   * boolean is read only if bytes remain, so shorter records still load. Any IOException, such as
   * from a truncated record, gives null.
   */
  private Folder deserializeFolder(byte[] data) {
    Folder folder = null;
    if (data != null) {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      folder = new Folder();
      try {
        folder.setName(readNullableString(dis));
        folder.setServerId(readNullableString(dis));
        folder.setParentId(readNullableString(dis));
        folder.setType(dis.readInt());
        if (dis.available() > 0) {
          folder.setSyncable(dis.readBoolean());
        }
      } catch (IOException e) {
        Z7Logger.warning("FolderSerializer", "", e);
        folder = null;
      } finally {
        IoUtils.closeQuietly((Closeable) dis);
      }
    }
    return folder;
  }
  
  /**
   * Writes the fields in the order deserializeFolder reads them; an IOException is logged and null
   * returned.
   */
  private byte[] serializeFolder(Folder folder) {
    byte[] data = null;
    if (folder != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        writeNullableString(dos, folder.getName());
        writeNullableString(dos, folder.getServerId());
        writeNullableString(dos, folder.getParentId());
        dos.writeInt(folder.getType());
        dos.writeBoolean(folder.isSyncable());
        data = baos.toByteArray();
      } catch (IOException e) {
        Z7Logger.warning("FolderSerializer", "", e);
      } finally {
        IoUtils.closeQuietly(dos);
      }
    }
    return data;
  }
  
  /**
   * The literal text null stands for a null field, so a value spelled exactly that way also reads
   * back as null.
   */
  private String readNullableString(DataInputStream dis) throws IOException {
    String value = dis.readUTF();
    return "null".equals(value) ? null : value;
  }
  
  private void writeNullableString(DataOutputStream dos, String value) throws IOException {
    dos.writeUTF(nullAsLiteral(value));
  }
  
  private String nullAsLiteral(String value) {
    return value == null ? "null" : value;
  }
  
  /**
   * Calendar folders are forced non-syncable when feature 257 is inactive and otherwise keep their
   * flag. Contacts folders always take the activation state of 258, and other classes are left
   * alone.
   */
  private Folder applyFolderState(Folder folder) {
    switch (folder.getFolderClass()) {
    case Calendar:
      if (!service.isActivated((short) 257)) {
        folder.setSyncable(false);
      }
      break;
    case Contacts:
      folder.setSyncable(service.isActivated((short) 258));
    default:
      break;
    }
    return folder;
  }
}
