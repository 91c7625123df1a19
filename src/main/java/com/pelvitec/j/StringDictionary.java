/*
 * Gives each distinct string a stable index for one column, staging new strings as pending until
 * the record commits or rolls back. Committed entries come first in the index range and pending
 * ones follow. A rollback therefore drops only the indices handed out since the last commit.
 * writeTo emits the committed list and refuses to run while anything is pending.
 */
package com.pelvitec.j;

import com.pelvitec.codec.VarInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class StringDictionary {
    private List committed = new ArrayList();
    private List pending = new ArrayList();
    private int committedBytes;
    private int pendingBytes;

    /**
     * E.g. with committed [a, b] and nothing pending, lookupIndex("c") stages c and returns 2; a
     * repeat call finds c in pending and returns 2 again.
     */
    public int lookupIndex(String value) {
        int index = committed.indexOf(value);
        if (index < 0) {
            index = pending.indexOf(value);
            if (index < 0) {
                pending.add(value);
                pendingBytes += VarInt.sizeOf(value);
                index = committed.size() + pending.size() - 1;
            }
        }
        return index;
    }

    public void commit() {
        if (!pending.isEmpty()) {
            committed.addAll(pending);
            committedBytes += pendingBytes;
            clearPending();
        }
    }

    public void rollback() {
        clearPending();
    }

    public void reset() {
        clearCommitted();
        clearPending();
    }

    private void clearCommitted() {
        committed.clear();
        committedBytes = 0;
    }

    private void clearPending() {
        pending.clear();
        pendingBytes = 0;
    }

    /**
     * Adds the entry count, the VarInt size of that count and the stored per-string sizes, pending
     * strings included.
     */
    public int encodedSize() {
        int total = committed.size() + pending.size();
        return total + (VarInt.sizeOf(total) + committedBytes + pendingBytes);
    }

    public int writeTo(OutputStream out, VarInt b) throws IOException {
        if (!pending.isEmpty()) {
            throw new IllegalStateException("Uncommitted dictionary changes detected, must commit or rollback before flush.");
        }
        b.reset();
        b.writeVarInt(committed.size());
        for(int i = 0; i < committed.size(); i++) {
            b.writeString((String) committed.get(i));
        }
        return b.writeTo(out);
    }
}
