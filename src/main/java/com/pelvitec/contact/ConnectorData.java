package com.pelvitec.contact;

import java.util.List;

/**
 * The connector list the relay sent for a set of e-mail scopes, with the accounts staged on
 * them; the account cache keeps it per scope list.
 */
public class ConnectorData {
    private final List entries;
    private final List stagedAccounts;

    public ConnectorData(List entries, List stagedAccounts) {
        this.entries = entries;
        this.stagedAccounts = stagedAccounts;
    }

    public List getEntries() {
        return entries;
    }

    public List getStagedAccounts() {
        return stagedAccounts;
    }
}
