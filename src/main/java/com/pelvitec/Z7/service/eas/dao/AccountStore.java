package com.pelvitec.Z7.service.eas.dao;

import com.pelvitec.Z7.service.eas.contact.AccountState;

/**
 * Persists one AccountState per appkey.
 */
public interface AccountStore
{
    void save(AccountState state);
    
    AccountState load(String appkey);
    
    void update(AccountState state);
    
    void delete(String appkey);
}
