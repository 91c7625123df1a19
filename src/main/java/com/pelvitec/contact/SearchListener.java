package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.service.task.SDTask;

/**
 * semantic interface to signal the completion of a lookup task, so than a waiting party can
 * be alerted to the completion.  
 *
 */
public interface SearchListener {
    
    /**
     * Signals the completion of a search request
     * 
     * @param task Z7 task reference to the request
     * @param result The result of the request
     */
    public void onSearchResult(SDTask task, Result result);
}
