package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.util.FeedEntry;
import java.util.ArrayList;
import java.util.List;

import com.pelvitec.constants.TaskFields;

/**
 * Task entry whose fields are stored under TaskFields.TASK_* ids in the inherited field map.
 */
public class TaskItem extends TextItem 
{
    public TaskItem()
    {
        super();
    }
    
    public TaskItem(int itemType)
    {
    	super(itemType);
    }
    
    public TaskItem(FeedEntry e) 
    {
        super(e);
    }

    public String getName()
    {
        return getString(TaskFields.TASK_NAME);
    }
    
    public void setName(String n)
    {
        setField(TaskFields.TASK_NAME, n);
    }

    public boolean hasName()
    {
        return (hasField(TaskFields.TASK_NAME));
    }
    
    public int getPriority()
    {
        // Reads as 6 when unset; hasPriority tells that apart from an explicitly stored 6.
        return getInt(TaskFields.TASK_PRIORITY, 6);
    }
    
    public void setPriority(Integer priority)
    {
    	setField(TaskFields.TASK_PRIORITY, priority);
    }

    public boolean hasPriority()
    {
    	return hasField(TaskFields.TASK_PRIORITY);
    }

    public void setCompleted(Boolean completed)
    {
        setField(TaskFields.TASK_COMPLETED, completed);
    }

    public boolean isCompleted()
    {
        // A missing completed flag reads as false.
        return (getBoolean(TaskFields.TASK_COMPLETED, false));
    }
    
    /**
     * Sets the TaskItem's recurrenceRule.
     * 
     * @param rule - the recurrenceRule to set.
     */
    public Result setRecurrenceRule(ShortRecord rule)
    {
        setField(TaskFields.TASK_RECURRENCE, rule);
        return Result.OK;
    }
    
    /**
     * Gets the TaskItem's recurrence rule.
     * 
     * @return the recurrence rule.
     */
    public ShortRecord getRecurrenceRule()
    {
    	return (ShortRecord)getField(TaskFields.TASK_RECURRENCE);
    }

    /** 
     * Returns true if the TaskItem's recurrenceRule has been set.
     * 
     * @return whether or not the TaskItem's recurrenceRule has been set.
     */
    public boolean hasRecurrenceRule()
    {
        return hasField(TaskFields.TASK_RECURRENCE);
    }
    
    /**
     * Sets the TaskItem's description.
     * 
     * @param desc - the description to set.
     */
    public Result setDescription(String desc)
    {
        setField(TaskFields.TASK_DESCRIPTION, desc);
        return Result.OK;
    }
    
    /**
     * Gets the TaskItem's description.
     * 
     * @return the description.
     */
    public String getDescription()
    {
    	return getString(TaskFields.TASK_DESCRIPTION);
    }

    /** 
     * Returns true if the TaskItem's description has been set.
     * 
     * @return whether or not the TaskItem's description has been set.
     */
    public boolean hasDescription()
    {
        return hasField(TaskFields.TASK_DESCRIPTION);
    }
    
    public ArrayList getItems() {
    	
    	return (ArrayList) getList(TaskFields.TASK_ITEMS);
    }
    
    public void setItems(List v) {
    	
    	setField(TaskFields.TASK_ITEMS, v);
    }
    
    /**
     * An empty list counts as having no items, so this can be false while getItems still returns a
     * non-null list.
     */
    public boolean hasItems() {
    	ArrayList list = (ArrayList) getList(TaskFields.TASK_ITEMS);
    	return ((list != null) && (!list.isEmpty()));
    }
}
