/*
 * Base for removers that find one SyncCollection in a list and take it out; subclasses define the
 * match in accept.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractLocalItemRemover
{
    /**
     * Removes only the first accepted element, through the iterator, so the caller's list is
     * changed in place; returns null when the list is empty or nothing matches.
     */
    protected SyncCollection removeFromList(List<SyncCollection> elements)
    {
        SyncCollection result = null;
        
        Iterator<SyncCollection> i = elements.iterator();
        while (i.hasNext())
        {          
            SyncCollection element = i.next(); 
            if (accept(element))
            {
                i.remove();
                result = element;
                break;
            } 
        }
        
        return result;
    }
    
    protected abstract boolean accept(SyncCollection candidate);
}
