/*
 * Key for an item in the on-device sync database, holding a native id, parent folder, sync map id,
 * content type and account id, and able to write them to a stream and read them back. writeTo and
 * read use the same field order: the native id goes through DataSerializer, the rest are
 * fixed-width ints and a short. equals and hashCode cover native id, parent folder, content type
 * and account id but leave out syncMapId, so identifiers that differ only in map id match.
 * getIntId refuses content type 258 and otherwise unboxes the native id.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.account.StoreException;
import com.pelvitec.Z7.shared.Z7Logger;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifies a sync item that is stored in an on-device sync database.
 */
public class SyncItemIdentifier extends ItemKey {
    private Integer nativeId;
    private int parentFolder;
    /**
     * Left out of equals and hashCode, so setSyncMapId changes neither how the key compares nor
     * how it hashes.
     */
    private int syncMapId;
    private short contentType;
    private int accountId;

    /**
     * nativeId stays null and the numeric fields zero until read fills them.
     */
    public SyncItemIdentifier() {
        parentFolder = 0;
    }

    public SyncItemIdentifier(Integer nativeId, int parentFolder, int syncMapId, short contentType, int accountId) {
        this.nativeId = nativeId;
        this.parentFolder = parentFolder;
        this.syncMapId = syncMapId;
        this.contentType = contentType;
        this.accountId = accountId;
    }

    public SyncItemIdentifier(Integer nativeId, int parentFolder, int recordId, short contentType) {
        // When no account is given, accountId defaults to -1.
        this(nativeId, parentFolder, recordId, contentType, -1);
    }

    public SyncItemIdentifier(int nativeId, int parentFolder, int recordId, short contentType, int accountId) {
        this(Integer.valueOf(nativeId), parentFolder, recordId, contentType, accountId);
    }

    public SyncItemIdentifier(int nativeId, int accountType) {
        // Builds an identifier with content type 258, for which getIntId throws. The second
        // argument is stored as accountId, and syncMapId is -1.
        this(nativeId, 0, -1, (short) 258, accountType);
    }

    @Override
    public Result read(InputStream is) {
        Result result = Result.SUCCESS;
        try {
            // Only IOException is caught: fields read before the failure keep their new values,
            // later ones keep their old values, and READ_ERROR is returned.
            DataInputStream dis = new DataInputStream(is);

            // Fields are read in exactly the order writeTo writes them.
            nativeId = (Integer) DataSerializer.readObject(dis);
            parentFolder = dis.readInt();
            syncMapId = dis.readInt();
            contentType = dis.readShort();
            accountId = dis.readInt();
        } catch (IOException e) {
            result = Result.READ_ERROR;
        }

        return result;
    }

    public Result writeTo(OutputStream os) {
        Result result = Result.SUCCESS;
        try {
            DataOutputStream dos = new DataOutputStream(os);

            // An IOException gives WRITE_ERROR, but a StoreException from the serializer is only
            // logged and the result stays SUCCESS.
            DataSerializer.writeObject(dos, nativeId);
            dos.writeInt(parentFolder);
            dos.writeInt(syncMapId);
            dos.writeShort(contentType);
            dos.writeInt(accountId);

        } catch (IOException e) {
            result = Result.WRITE_ERROR;
        } catch (StoreException e) {
            Z7Logger.finest("SDSyncItemIdentifier", "error", e);
        }

        return result;
    }

    public int getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(int folder) {
        parentFolder = folder;
    }

    @Override
    public short getType() {
        // The same fixed type code for every instance of this key class.
        return 101;
    }

    /**
     * Retrieve content type
     *
     * @return
     */
    public short getContentType() {
        return contentType;

    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * Gets the native (device specific) identifier.
     *
     * @return
     */
    public Integer getNativeId() {
        return nativeId;
    }

    @Override
    public Object clone() {
        // Copies each field; the native id Integer is shared, and Integer values are immutable.
        return new SyncItemIdentifier(nativeId, parentFolder, syncMapId, contentType, accountId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals and leaves out syncMapId, so equal identifiers hash
        // alike.
        result = prime * result + accountId;
        result = prime * result + contentType;
        result = prime * result + ((nativeId == null) ? 0 : nativeId.hashCode());
        result = prime * result + parentFolder;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a SyncItemIdentifier.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SyncItemIdentifier other = (SyncItemIdentifier) obj;
        if (contentType != other.contentType) {
            return false;
        }
        if (parentFolder != other.parentFolder) {
            return false;
        }
        if (accountId != other.accountId) {
            return false;
        }

        if (nativeId == null) {
            if (other.nativeId != null) {
                return false;
            }
        }
        else if (!nativeId.equals(other.nativeId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the integer native id as a int.
     *
     * If the associated type is a contact then this will throw and
     * illegal argument exception.
     *
     * @return
     */
    public int getIntId() {
        // Content type 258 is refused; for any other type a null native id makes intValue throw
        // NullPointerException.
        if (258 == contentType) {
            throw new IllegalArgumentException("getIntId() not allowed for contacts");
        }
        return nativeId.intValue();
    }

    /**
     * Get the syncmap id of this item in the sync database
     *
     * @return
     */
    public int getSyncMapId() {
        return syncMapId;
    }

    @Override
    public boolean matches(ItemKey key) {
        // Matching is plain equals, so a key of any other class never matches.
        return equals(key);
    }

    public void setSyncMapId(int syncMapId) {
        this.syncMapId = syncMapId;
    }

    @Override
    public String toString() {
        return "parent folder: " + parentFolder + " native id: " + nativeId + " sync map id: " + syncMapId
                + " content: " + contentType + " m_accountId " + accountId;
    }

    @Override
    public String getKey() {
        // Native id 42 gives "42"; a missing native id gives the four-character string "null".
        return nativeId == null ? "null" : nativeId.toString();
    }
}
