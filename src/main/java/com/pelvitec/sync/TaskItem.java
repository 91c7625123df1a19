package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.util.FeedEntry;
import java.util.ArrayList;
import java.util.List;

import com.pelvitec.constants.cardsync;

/**
 * Task entry whose fields are stored under cardsync.TASK_* ids in the inherited field map.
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
        return getString(cardsync.TASK_NAME);
    }
    
    public void setName(String n)
    {
        setField(cardsync.TASK_NAME, n);
    }

    public boolean hasName()
    {
        return (hasField(cardsync.TASK_NAME));
    }
    
    public int getPriority()
    {
        // Reads as 6 when unset; hasPriority tells that apart from an explicitly stored 6.
        return getInt(cardsync.TASK_PRIORITY, 6);
    }
    
    public void setPriority(Integer priority)
    {
    	setField(cardsync.TASK_PRIORITY, priority);
    }

    public boolean hasPriority()
    {
    	return hasField(cardsync.TASK_PRIORITY);
    }

    public void setCompleted(Boolean completed)
    {
        setField(cardsync.TASK_COMPLETED, completed);
    }

    public boolean isCompleted()
    {
        // A missing completed flag reads as false.
        return (getBoolean(cardsync.TASK_COMPLETED, false));
    }
    
    /**
     * Sets the TaskItem's recurrenceRule.
     * 
     * @param rule - the recurrenceRule to set.
     */
    public Result setRecurrenceRule(ShortRecord rule)
    {
        setField(cardsync.TASK_RECURRENCE, rule);
        return Result.OK;
    }
    
    /**
     * Gets the TaskItem's recurrence rule.
     * 
     * @return the recurrence rule.
     */
    public ShortRecord getRecurrenceRule()
    {
    	return (ShortRecord)getField(cardsync.TASK_RECURRENCE);
    }

    /** 
     * Returns true if the TaskItem's recurrenceRule has been set.
     * 
     * @return whether or not the TaskItem's recurrenceRule has been set.
     */
    public boolean hasRecurrenceRule()
    {
        return hasField(cardsync.TASK_RECURRENCE);
    }
    
    /**
     * Sets the TaskItem's description.
     * 
     * @param desc - the description to set.
     */
    public Result setDescription(String desc)
    {
        setField(cardsync.TASK_DESCRIPTION, desc);
        return Result.OK;
    }
    
    /**
     * Gets the TaskItem's description.
     * 
     * @return the description.
     */
    public String getDescription()
    {
    	return getString(cardsync.TASK_DESCRIPTION);
    }

    /** 
     * Returns true if the TaskItem's description has been set.
     * 
     * @return whether or not the TaskItem's description has been set.
     */
    public boolean hasDescription()
    {
        return hasField(cardsync.TASK_DESCRIPTION);
    }
    
    public ArrayList getItems() {
    	
    	return (ArrayList) getList(cardsync.TASK_ITEMS);
    }
    
    public void setItems(List v) {
    	
    	setField(cardsync.TASK_ITEMS, v);
    }
    
    /**
     * An empty list counts as having no items, so this can be false while getItems still returns a
     * non-null list.
     */
    public boolean hasItems() {
    	ArrayList list = (ArrayList) getList(cardsync.TASK_ITEMS);
    	return ((list != null) && (!list.isEmpty()));
    }
}
