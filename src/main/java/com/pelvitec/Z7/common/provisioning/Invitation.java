package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staged account invitation from the relay: the account that was set up for the user (name,
 * server, connector type in the port field) and the credentials or address to sign in with. The
 * fields arrive in the order of InvitationParser and InvitationCreator.
 */
public class Invitation implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new InvitationCreator();

    private final long stagedId;
    private final String server;
    private final String name;
    private final String username;
    private final String email;
    private final short port;
    private final String url;
    private final int type;
    private final String connectorName;
    private final int interval;
    private final int start;
    private final int ispId;
    private final String extra;
    private final boolean fullyStaged;

    public Invitation(long stagedId, String server, String name, String username, String email,
                      short port, String url, int type, String connectorName, int interval,
                      int start, int ispId, String extra, boolean fullyStaged)
    {
        this.stagedId = stagedId;
        this.server = server;
        this.name = name;
        this.username = username;
        this.email = email;
        this.port = port;
        this.url = url;
        this.type = type;
        this.connectorName = connectorName;
        this.interval = interval;
        this.start = start;
        this.ispId = ispId;
        this.extra = extra;
        this.fullyStaged = fullyStaged;
    }

    public long getStagedId()
    {
        return stagedId;
    }

    public boolean hasServer()
    {
        return server != null;
    }

    public String getServer()
    {
        return server;
    }

    public boolean hasName()
    {
        return name != null;
    }

    public String getName()
    {
        return name;
    }

    public String getUsername()
    {
        return username;
    }

    public String getEmail()
    {
        return email;
    }

    /**
     * The connector type, as Connector.getPort: -1 when none was sent.
     */
    public boolean hasPort()
    {
        return port >= 0;
    }

    public short getPort()
    {
        return port;
    }

    public String getUrl()
    {
        return url;
    }

    public int getType()
    {
        return type;
    }

    public String getConnectorName()
    {
        return connectorName;
    }

    /** Connector types 0 and 1 are mail connectors, matched by name. */
    public boolean isConnector()
    {
        return port == 0 || port == 1;
    }

    public boolean isMsn()
    {
        return port == 2;
    }

    /** Type 3 is a web access (OWA) server, matched by server. */
    public boolean isOwa()
    {
        return port == 3;
    }

    public boolean isFullyStaged()
    {
        return fullyStaged;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(stagedId);
        dest.writeString(server);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeInt(port);
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeString(connectorName);
        dest.writeInt(interval);
        dest.writeInt(start);
        dest.writeInt(ispId);
        dest.writeString(extra);
        dest.writeInt(fullyStaged ? 1 : 0);
    }
}
