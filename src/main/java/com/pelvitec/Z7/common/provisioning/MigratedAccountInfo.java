/*
 * Mutable holder for one account's settings, filled through setters and sent across processes as a
 * Parcelable. Fields are package-private so MigratedAccountInfoCreator can assign them directly,
 * except folders, which only setFolders writes. writeToParcel and the creator's readFromParcel
 * share one fixed field order, so adding or moving a field means changing both together.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MigratedAccountInfo implements Parcelable
{

    // information per account
    String email;
    /**
     * With no explicit constructor, any field left unset keeps its Java default of null, 0 or
     * false, and that default is what gets parcelled.
     */
    int accountType;
    String username;
    boolean secure;
    String incomingServer;
    String outgoingServer;
    int incomingPort;
    boolean allowInsecure;
    String password;
    int retryCount;
    boolean notify;
    boolean syncContacts;
    String domain;
    boolean syncCalendar;
    String token;
    String clientId;
    String clientSecret;
    int maxMessages;
    int pageSize;
    int timeout;
    boolean active;
    int priority;
    int version;
    boolean deleteOnServer;
    int retention;
    /**
     * Stored by reference without copying. writeStringList needs String elements and writes the
     * list's size before the strings.
     */
    private List folders;

    public static final Parcelable.Creator CREATOR = 
        new MigratedAccountInfoCreator();

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(email);
        dest.writeInt(accountType);
        dest.writeString(username);
        // Booleans are written as 1 or 0 ints, and the creator treats only 1 as true.
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(incomingServer);
        dest.writeString(outgoingServer);
        // incomingPort is a full int here, unlike the Short port in Connector.
        dest.writeInt(incomingPort);
        dest.writeInt(allowInsecure ? 1 : 0);
        dest.writeString(password);
        dest.writeInt(retryCount);
        dest.writeInt(notify ? 1 : 0);
        dest.writeInt(syncContacts ? 1 : 0);
        dest.writeString(domain);
        dest.writeInt(syncCalendar ? 1 : 0);
        dest.writeString(token);
        dest.writeString(clientId);
        dest.writeString(clientSecret);
        dest.writeInt(maxMessages);
        dest.writeInt(pageSize);
        dest.writeInt(timeout);
        // folders sits between timeout and active in the stream, not at the end, and the creator
        // reads it at the same point.
        dest.writeStringList(folders);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(priority);
        dest.writeInt(version);
        dest.writeInt(deleteOnServer ? 1 : 0);
        dest.writeInt(retention);
    }

    /**
     * The setters assign without checks, so null strings and any int values are accepted and
     * written as given.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setIncomingServer(String incomingServer) {
        this.incomingServer = incomingServer;
    }

    public void setOutgoingServer(String outgoingServer) {
        this.outgoingServer = outgoingServer;
    }

    public void setIncomingPort(int incomingPort) {
        this.incomingPort = incomingPort;
    }

    public void setAllowInsecure(boolean allowInsecure) {
        this.allowInsecure = allowInsecure;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setSyncContacts(boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSyncCalendar(boolean syncCalendar) {
        this.syncCalendar = syncCalendar;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setMaxMessages(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setFolders(List folders) {
        this.folders = folders;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDeleteOnServer(boolean deleteOnServer) {
        this.deleteOnServer = deleteOnServer;
    }

    public void setRetention(int retention) {
        this.retention = retention;
    }
}
