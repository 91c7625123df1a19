/*
 * Reduces a task item to a single int change key: it concatenates text, priority, upper-cased
 * name, completion flag, recurrence rule and the first item (or a marker when there are none),
 * then takes the String hashCode. matches and hashCode use only that int, and write and read
 * transfer it as four bytes. Two tasks with the same content always get the same key.
 */
package com.pelvitec.Z7.service.account;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelvitec.token.Result;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.TaskItem;

public class CalendarSyncItemKey implements ChangeKeySerializer {

    int hash = 0;

    /*package*/ CalendarSyncItemKey() {
        hash = 0;
    }

    public CalendarSyncItemKey(TaskItem ti) {
        StringBuilder sb = new StringBuilder(100);

        sb.append(ti.getText());
        if (ti.hasPriority()) sb.append(ti.getPriority());
        // Upper-casing makes names that differ only in case give the same key.
        if (ti.hasName()) sb.append(ti.getName().toUpperCase());
        sb.append(ti.isCompleted());
        if (ti.hasRecurrenceRule()) sb.append(ti.getRecurrenceRule());
        sb.append(ti.hasItems() ? ti.getItems().get(0) : "**NO_AUTHORS**");

        // Different content can still produce the same String hash, and such tasks then count as
        // unchanged.
        hash = sb.toString().hashCode();
    }

    @Override
    public String getName() {
        return Integer.toString(hash);
    }

    @Override
    public boolean matches(ChangeKeySerializer o) {
        if (o == null || !(o instanceof CalendarSyncItemKey)) return false;

        return ((CalendarSyncItemKey) o).hash == hash;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public Result write(OutputStream os) {
        DataOutputStream out = new DataOutputStream(os);

        try {
            out.writeInt(hash);

            // Flushes but does not close, so the caller's stream stays usable.
            out.flush();
        } catch (Exception e) {
            return Result.FAILURE;
        }

        return Result.SUCCESS;
    }

    @Override
    public Result read(InputStream is) {
        DataInputStream in = new DataInputStream(is);

        try {
            hash = in.readInt();
        } catch (Exception e) {
            return Result.FAILURE;
        }

        return Result.SUCCESS;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);

        sb.append("Z7CalendarSyncItemChangeKey(").append(hash).append(')');

        return sb.toString();
    }
}
