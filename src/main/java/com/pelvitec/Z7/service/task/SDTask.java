/*
 * Represents a queued scheduler task as a FeedEntry: its integer-keyed values hold the parameters,
 * while fields hold the type, status, id, priority, optional account and reference id. Ids come
 * from a shared counter. Equality is identity, while isDuplicateOf compares content, and compareTo
 * orders tasks by type priority and then by task priority. toString caches its text, and
 * setStatus, setId and setReferenceId, the setters of every printed field, clear that cache.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.Objects;

public class SDTask extends FeedEntry implements Comparable
{
    /**
     * The first id handed out is 500; nextId returns the value and then increments it while
     * holding the class lock.
     */
    public static int    idCounter = 500;

    private TaskStatus   status;
    private final SdTaskType  type;
    private int          taskId;
    /**
     * Starts at the type's priority; setPriority changes only this value, while compareWith checks
     * the type's priority first.
     */
    private int          priority;
    private Z7Account           account;
    /**
     * Null until setReferenceId is called; getReferenceId then falls back to taskId.
     */
    private Integer      referenceId;
    private String       cachedDescription;
  
    @Override
    public int compareTo(Object otherTask) {
        return compareWith((SDTask) otherTask);
    }

    /** A task is itself, not its values: its callback (10010) is often the task itself. */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        // Matches identity equality, so hash-based collections treat each instance as distinct.
        return System.identityHashCode(this);
    }

    public synchronized static int nextId()
    {
        return idCounter++;
    }

    /**
     * Also a duplicate when the type, account id, service id (10006) and the work it carries (param
     * 1: its runnable, listener or payload) match: a task for another service (ACTIVATE_SERVICE for
     * 257 beside 258's) or with other work is no duplicate, as a task dropped as a duplicate must
     * leave nothing undone. Two null accounts count as the same. The argument must be non-null.
     */
    public boolean isDuplicateOf(SDTask task) {
        return equals(task) || (task.getType() == getType() && hasSameAccount(task)
                && Objects.equals(get(10006), task.get(10006)) && Objects.equals(get(1), task.get(1)));
    }
    
    private boolean hasSameAccount(SDTask task) {
        // Accounts match by account id, not by object; if exactly one side is null, they do not
        // match.
        return account == null ? task.account == null : task.account == null ? false : account.getAccountId() == task.account.getAccountId();
    }
    
    @Override
    public String toString()
    {
        // The cache is cleared only by setStatus, setId and setReferenceId, the only changes to
        // the printed text.
        if(cachedDescription != null)
            return cachedDescription;

        final StringBuffer sb = new StringBuffer(128);
        sb.append("[TASK (type:").append(type.name()).append(") T#").append(getId()).append(" STATUS:").append(getStatus()).append("]");
        if (referenceId != null)
        {
            sb.append(" Ref[").append(referenceId).append("]");
        }
        cachedDescription = sb.toString();
        return cachedDescription;
    }

    public SDTask(SdTaskType taskType, Z7Account account)
    {
        type = taskType;
        priority = type.priority;
        this.account = account;
        // status is still null here, so this call goes through, and its log line builds and caches
        // a description showing id 0, which is then cleared.
        setStatus(TaskStatus.NONE);
        // The id is assigned after the status, so the constructor's log line shows id 0; setId
        // clears the cache again.
        setId(nextId());
    }

    public void setFlags(int i)
    {
        setIntValue(10012, i);
    }

    public boolean hasFlagOne()
    {
        // Tests bit value 1 of the flags at key 10012; with no flags stored the value reads as 0,
        // so the result is false.
        return (getIntValue(10012, 0) & 1) != 0;
    }

    public boolean hasFlagTwo()
    {
        // Tests bit value 2 of the same flags; for example, flags 3 make both hasFlagOne and
        // hasFlagTwo true.
        return (getIntValue(10012, 0) & 2) != 0;
    }

    public SdTaskType getType()
    {
        return type;
    }

    public TaskStatus getStatus()
    {
        return status;
    }

    private void setStatus(TaskStatus value)
    {
        // A repeated status is ignored: nothing is logged and the cached text stays valid.
        if(value == status) return;

        Z7Logger.fine("SDTask", "setStatus " + value + " for task " + this);
        status = value;
        cachedDescription = null;//Dirty cached copy
    }
    
    public void resetStatus()
    {
        setStatus(TaskStatus.NONE);
    }

    public void cancel()
    {
        Z7Logger.fine("SDTask", "cancelling task " + this);
        setStatus(TaskStatus.CANCELED);
    }

    public void markDone()
    {
        setStatus(TaskStatus.DONE);
    }


    public void markWaiting()
    {
        setStatus(TaskStatus.WAIT);
    }

    public boolean isWaiting()
    {
        return status == TaskStatus.WAIT;
    }
    

    public int getId()
    {
        return taskId;
    }
    
    public void setId(int value)
    {
        if(value == taskId) return;
        taskId = value;
        cachedDescription = null;//Dirty cached copy
    }

    public Z7Account getAccount()
    {
        return account;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int i)
    {
        priority = i;
    }

    public int requireIntValue(int i)
    {
        // Requires an Integer at the key: a missing value fails with a NullPointerException when
        // unboxed, and any other type fails with a ClassCastException.
        return ((Integer)getValue(i)).intValue();
    }

    public void setIntValue(int i, int j)
    {
        putValue(i, new Integer(j));
    }

    // Task parameters are the entry's fields; these are the names the tasks' users call.

    public Object getParam(int key)
    {
        return getValue(key);
    }

    public Object getArgument(int key)
    {
        return getValue(key);
    }

    public void setParam(int key, Object value)
    {
        putValue(key, value);
    }

    public void setParameter(int key, Object value)
    {
        putValue(key, value);
    }

    public Object getEntryValue(int key)
    {
        return getValue(key);
    }

    public void setEntryValue(int key, Object value)
    {
        putValue(key, value);
    }

    public int getIntParam(int key, int defaultValue)
    {
        return getInt(key, defaultValue);
    }

    public String getStringParam(int key)
    {
        return getString(key);
    }

    public String getStringParam(int key, String defaultValue)
    {
        return getString(key, defaultValue);
    }

    public boolean getBooleanParam(int key, boolean defaultValue)
    {
        return getBoolean(key, defaultValue);
    }

    public void setProperty(int key, Object value)
    {
        putValue(key, value);
    }

    public int getIntProperty(int key, int defaultValue)
    {
        return getInt(key, defaultValue);
    }

    public String getStringProperty(int key, String defaultValue)
    {
        return getString(key, defaultValue);
    }

    public void setObjectValue(int key, Object value)
    {
        putValue(key, value);
    }

    public Object getObjectValue(int key)
    {
        return getValue(key);
    }

    public FeedEntry getFeedEntryValue(int key)
    {
        return (FeedEntry) getValue(key);
    }

    public FeedEntry getEntry(int key)
    {
        return (FeedEntry) getValue(key);
    }

    public void setCallback(SearchListener searchlistener)
    {
        // Key 10010 holds the callback that notifyCallback reads back.
        putValue(10010, searchlistener);
    }

    public SearchListener getCallback()
    {
        return (SearchListener)getValue(10010);
    }

    public void notifyCallback(Result result)
    {
        SearchListener callback = getCallback();
        // With no callback set, the result is dropped without notice.
        if(callback != null) callback.onSearchResult(this, result); 
    }

    public int compareWith(SDTask task)
    {
        // A lower type priority sorts first, so a type at 90 comes before one at 100. Within equal
        // type priorities, a higher task priority sorts first: 60 against 40 gives -1. When both
        // priorities are equal, only the same id gives 0, and any other pair gives 1.
        if(type.priority == task.type.priority) 
            return priority == task.priority ? (taskId == task.taskId ? 0: 1) : (priority < task.priority ? 1 : -1);
            return type.priority < task.type.priority ? -1 : 1;
    }

    public void setReferenceId(int refId)
    {
        referenceId = refId;
        cachedDescription = null;//Dirty cached copy
    }

    public int getReferenceId()
    {
        // Returns the task's own id when no reference id has been set.
        return referenceId != null ? referenceId : taskId;
    }

    public int getFlags()
    {
        return getIntValue(10012, 0);
    }

    @Override
    public Object clone()
    {
        SDTask t = new SDTask(type, getAccount());
        // Copying status NONE onto a fresh task does nothing, because of setStatus's early return.
        t.setStatus(getStatus());
        // Entry values, such as parameters, flags and callback, come over through copyFrom.
        // Priority and referenceId are not copied, so the clone has its own new id, its type's
        // default priority and its id as reference.
        t.copyFrom((FeedEntry)super.clone());
        return t;
    }

    public boolean isUpgradeTask() 
    {
        // Returns true for exactly three types: CHECK_FOR_UPGRADE, DOWNLOAD_NEXT_UPGRADE_PIECE and
        // SCHEDULED_UPGRADE_CHECK.
        return type == SdTaskType.CHECK_FOR_UPGRADE || type == SdTaskType.DOWNLOAD_NEXT_UPGRADE_PIECE || type == SdTaskType.SCHEDULED_UPGRADE_CHECK;
    }
}
