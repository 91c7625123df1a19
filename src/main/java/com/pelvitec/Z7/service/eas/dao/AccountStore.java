/*
 * Storage contract for meeting responses: save and update write a response, load reads one back,
 * delete removes it.
 */
package com.pelvitec.Z7.service.eas.dao;

import com.pelvitec.Z7.service.eas.contact.MeetingResponse;

/**
 * Persists one MeetingResponse per appkey.
 */
public interface AccountStore
{
    void save(MeetingResponse state);
    
    MeetingResponse load(String appkey);
    
    void update(MeetingResponse state);
    
    void delete(String appkey);
}
