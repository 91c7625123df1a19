/*
 * Stores each MeetingResponse as one string preference under the response's key. save and update
 * both write the serialized form through a new editor and commit it, so update simply overwrites;
 * load reads the string back and parses it, and delete removes the key.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import com.pelvitec.Z7.service.eas.contact.MeetingResponse;
import com.pelvitec.Z7.service.eas.contact.MeetingResponseState;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

public class AccountStoreImpl
implements AccountStore
{
    private Z7Preferences prefs;
    
    public AccountStoreImpl(Z7Preferences preferences)
    {
        this.prefs = preferences;
    }
    
    public void save(MeetingResponse state)
    {
        this.prefs.newEditor().putString(state.getKey(), serialize(state)).commit();
    }
    
    public MeetingResponse load(String appkey)
    {
        // A missing key reads as the empty string, which deserialize turns into null.
        return deserialize(appkey, this.prefs.getString(appkey, ""));
    }
    
    public void update(MeetingResponse state)
    {
        PreferenceEditor editor = this.prefs.newEditor();
        editor.putString(state.getKey(), serialize(state));
        editor.commit();
    }
    
    public void delete(String appkey)
    {
        this.prefs.newEditor().remove(appkey).commit();
    }
    
    // Stored as "serverId|username|status"
    private static String serialize(MeetingResponse state)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(state.getServerId()).append("|");
        sb.append(state.getUsername()).append("|");
        sb.append(state.getStatus().name());
        
        return sb.toString();
    }
    
    private static MeetingResponse deserialize(String appkey, String s)
    {
        // The empty string is the missing-key case and yields null.
        if (s.length() > 0)
        {
            // "s1|bob|X" splits into three parts: server id "s1", username "bob" and status name
            // "X".
            String[] parts = s.split("\\|");
            // Fewer than three parts gives null; any parts past the third are ignored.
            if (parts.length >= 3) {
                // valueOf throws IllegalArgumentException if the stored status name is not a
                // MeetingResponseState constant.
                return new MeetingResponse(appkey, parts[0], parts[1], MeetingResponseState.valueOf(parts[2]));
            }
        }
        return null;
    }
}
