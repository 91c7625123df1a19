/*
 * Holds a presence code, status text and login flag. Nothing can change them after construction,
 * so one instance can be passed freely between callbacks and presence updates.
 */
package com.pelvitec.Z7.api.im;

public class PresenceImpl implements Presence {

    private final int m_presence;
    private final String m_status;
    private final boolean m_isLogin;

    public PresenceImpl(int presence, String status, boolean isLogin) {
        m_presence = presence;
        m_status = status;
        m_isLogin = isLogin;
    }

    @Override
    public int getPresence() {
        return m_presence;
    }

    @Override
    public String getStatus() {
        return m_status;
    }

    @Override
    public boolean isLogin() {
        return m_isLogin;
    }

}
