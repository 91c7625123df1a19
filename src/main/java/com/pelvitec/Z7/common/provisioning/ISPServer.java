package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One service provider of a connector: its sync interval, its name (domain), its resources and its
 * SMTP server.
 */
public class ISPServer implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new ISPServerCreator();

    private final int syncInterval;
    private final String name;
    private final List resources;
    private final String smtp;

    public ISPServer(int syncInterval, String name, List resources, String smtp)
    {
        this.syncInterval = syncInterval;
        this.name = name;
        this.resources = resources;
        this.smtp = smtp;
    }

    public int getSyncInterval()
    {
        return syncInterval;
    }

    public String getName()
    {
        return name;
    }

    public List getResources()
    {
        return resources;
    }

    public String getSmtp()
    {
        return smtp;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Same order that ISPServerCreator reads.
        dest.writeInt(syncInterval);
        dest.writeString(name);
        dest.writeList(resources);
        dest.writeString(smtp);
    }
}
