/*
 * Identifies a calendar folder inside sync data by its native id alone: matches, equals and
 * hashCode compare or return nativeId, and getKey is its decimal string. isValid reports whether
 * the folder was precreated. writeTo and read move the three fields through Data streams in the
 * fixed order nativeId, precreated, parentId and close the stream afterwards, which also closes
 * the caller's stream.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CalendarFolderIdentifier extends SyncItem{

    private int nativeId;
    private boolean precreated;

    /**
     * -1 means no parent; constructors that take no parent id keep this value.
     */
    private int parentId = -1;

    public CalendarFolderIdentifier(){
    }

    public CalendarFolderIdentifier(int id, boolean isPrecreated){
        nativeId = id;
        precreated = isPrecreated;
    }

    public CalendarFolderIdentifier(int id, int localFolderId, int parentId){
        nativeId = id;
        precreated = false;
        this.parentId = parentId;
    }
    public CalendarFolderIdentifier(int id, boolean isPrecreated, int parentId){

        nativeId = id;
        precreated = isPrecreated;
        this.parentId = parentId;
    }

    @Override
    public boolean isValid() {
        // Validity is the precreated flag only; the id and parent are not checked.
        return precreated;
    }

    @Override
    public String getKey() {
        return Integer.toString(nativeId);
    }

    @Override
    public boolean matches( ItemKey o ) {
        if ( o == null || ! (o instanceof CalendarFolderIdentifier) ) return false;

        // Only nativeId is compared, so two folders with different parents or precreated flags
        // still match.
        return nativeId == ((CalendarFolderIdentifier)o).nativeId;
    }

    @Override
    public boolean equals( Object o ) {
        if ( o == null || ! (o instanceof CalendarFolderIdentifier) ) return false;

        return matches((CalendarFolderIdentifier)o);
    }

    @Override
    public int hashCode() {
        return nativeId;
    }

    public Result writeTo( OutputStream os ) {
        DataOutputStream out = new DataOutputStream(os);
        Result result = Result.FAILURE;

        try {
            // read expects this exact order and widths: a 4-byte int, a 1-byte boolean, then a
            // 4-byte int.
            out.writeInt(nativeId);
            out.writeBoolean(precreated);
            out.writeInt(parentId);

            result = Result.SUCCESS;
        } catch ( IOException e ) {
            Z7Logger.severe("CalendarFolderIdentifier", "Serialization failed", e);
        } finally {
            // Closing the DataOutputStream closes os too, so callers cannot write more after this
            // call.
            try { out.close(); } catch ( IOException e ) { }
        }

        return result;
    }

    @Override
    public Result read( InputStream is ) {
        DataInputStream in = new DataInputStream(is);
        Result result = Result.FAILURE;

        try {
            // On an IOException, fields read before the failure keep their new values while the
            // rest stay unchanged, and FAILURE is returned.
            nativeId = in.readInt();
            precreated = in.readBoolean();
            parentId = in.readInt();

            result = Result.SUCCESS;
        } catch ( IOException e ) {
            Z7Logger.severe("CalendarFolderIdentifier", "Deserialization failed", e);
        } finally {
            try { in.close(); } catch ( IOException e ) { }
        }

        return result;
    }

    @Override
    public Object clone() {
        // The copy carries all three fields, so it equals the original and serializes the same
        // way.
        return new CalendarFolderIdentifier(nativeId, precreated, parentId);
    }

    public int getNativeId() {
        return nativeId;
    }

    // The local calendar folder id under the names the account and stores use.
    public int getLocalKey() {
        return nativeId;
    }

    public int getLocalFolderId() {
        return nativeId;
    }

    public int getParentId(){
        return parentId;
    }
    public void setParentId(int id){
        this.parentId = id;
    }

    @Override
    public String toString() {
        return "[Z7CalendarfolderIdentifier nativeId=" +
                nativeId +
                " precreated=" +
                precreated +
                "]";
    }
}
