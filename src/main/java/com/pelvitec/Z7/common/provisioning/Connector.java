/*
 * Holds a connection description in final fields and crosses process boundaries as a Parcelable,
 * which ConnectorCreator rebuilds on the other side. Nullable fields are reported through has
 * methods, and the port checks derive their categories from getPort alone. writeToParcel fixes the
 * field order and encoding that ConnectorCreator must read back.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Connector implements Parcelable
{
    /**
     * In this name-only form, type and flags start at 1, secure and enabled start at false, and
     * every other field is null.
     */
    public Connector(String name)
    {
        this.name = name;
        this.server = null;
        this.port = null;
        this.type = 1;
        this.path = null;
        this.flags = 1;
        this.hosts = null;
        this.secure = false;
        this.user = null;
        this.entries = null;
        this.enabled = false;
    }
    
    public Connector(
        String name, 
        String server, 
        Short port, 
        int type,
        String path,
        int flags,
        List hosts,
        boolean secure,
        String user,
        List entries,
        boolean enabled)
    {
        this.name = name;
        this.server = server;
        this.port = port;
        this.type = type;
        this.path = path;
        this.flags = flags;
        // The lists are kept by reference, not copied, so later changes by the caller show through
        // getHosts and getEntries.
        this.hosts = hosts;
        this.secure = secure;
        this.user = user;
        this.entries = entries;
        this.enabled = enabled;
    }

    public boolean hasName()
    {
        return name != null;
    }

    public String getName()
    {
        return name;
    }

    public boolean hasServer()
    {
        return server != null;
    }

    public String getServer()
    {
        return server;
    }

    public int getType()
    {
        return type;
    }
    
    public int getFlags()
    {
        return flags;
    }
    
    public boolean hasHosts()
    {
        return hosts != null;
    }
    
    public List getHosts()
    {
        return hosts;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public String getUser()
    {
        return user;
    }

    public List getEntries()
    {
        return entries;
    }

    public String getPath()
    {
        return path;
    }
    
    public boolean hasPort()
    {
        return port != null;
    }

    public short getPort()
    {
        // A missing port reads as -1, so only hasPort tells it apart from a stored -1.
        return port == null ? -1 : port.shortValue();
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean isSupported()
    {
        // For a null port, getPort gives -1, so isSupported, isSpecial and isLegacy all return
        // false. Port 8 counts as legacy, special and supported at once.
        return getPort() == 0 || getPort() == 1 || isSpecial();
    }

    public boolean isSpecial()
    {
        return getPort() == 3  || isLegacy();
    }

    public boolean isLegacy()
    {
        return getPort() == 8;
    }

    /** Implementation of the Parcelable interface. **/

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(server);
        // A null port is written as the int -1; ports travel as ints even though the field is a
        // Short.
        dest.writeInt(port != null ? port : -1);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeInt(this.flags);
        dest.writeList(hosts);
        // secure is written as an int but enabled as a single byte, and the creator reads each one
        // with the matching call.
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(user);
        dest.writeList(entries);
        dest.writeByte((byte)(enabled ? 1 : 0));
    }

    public static final Parcelable.Creator CREATOR = 
        new ConnectorCreator();

    private final String name;
    private final String server;
    private final Short port;
    private final int type;
    private final String path;
    private final int flags;
    private final List hosts;
    private final boolean secure;
    private final String user;
    private final List entries;
    private final boolean enabled;
}
