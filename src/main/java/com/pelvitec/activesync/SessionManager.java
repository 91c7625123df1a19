/*
 * Keeps one sync session per account id in a single process-wide instance. A session is created on
 * the first request for an account and torn down when that account is closed.
 */
package com.pelvitec.activesync;

import com.pelvitec.activesync.http.SyncContext;

import java.util.HashMap;
import java.util.Map;

/**
 * SessionManager
 *
 */
public class SessionManager {

    private static SessionManager instance = new SessionManager();

    private Map sessions = new HashMap();

    private SessionManager() {
    }


    public static SessionManager getInstance() {
        return instance;
    }

    public SyncSession getSession(int accountId) {
        return (SyncSession) sessions.get(accountId);
    }


    /**
     * Gets or builds session
     *
     * @param syncContext sync context
     * @param accountId   account
     * @return session
     */
    public SyncSession getOrCreateSession(SyncContext syncContext, int accountId) {
        // A second call for the same account returns the existing session and ignores the
        // syncContext passed in.
        SyncSession session = getSession(accountId);

        if (session == null) {
            session = new SyncSessionImpl(syncContext);
            sessions.put(accountId, session);
        }

        return session;
    }

    public void closeSession(int accountId) {
        // Boxing the id gives the same key that put autoboxed, so the entry is found.
        SyncSession session = (SyncSession) sessions.remove(Integer.valueOf(accountId));

        if (session != null) {
            // The ping control is stopped before it is released, and then reset shuts the queues
            // and the HTTP client.
            session.getState().stop();
            session.getState().release();
            session.reset();
        }
    }
}
