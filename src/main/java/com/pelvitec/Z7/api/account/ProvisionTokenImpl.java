/*
 * Wraps a provision id, where -1 means not started and every other value counts as started.
 */
package com.pelvitec.Z7.api.account;

public class ProvisionTokenImpl implements ProvisionToken {
    private int m_provisionId;

    public ProvisionTokenImpl(int provisionId) {
        this.m_provisionId = provisionId;
    }

    /*default*/
    int getProvisionId() {
        return m_provisionId;
    }

    @Override
    public boolean isStarted() {
        return m_provisionId != -1;
    }
}
