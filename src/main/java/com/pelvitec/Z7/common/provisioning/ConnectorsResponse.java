/*
 * Carries two lists, connectors and alternates, across the binder as a Parcelable, which
 * ConnectorsResponseCreator rebuilds.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ConnectorsResponse implements Parcelable
{
    public ConnectorsResponse(final List connectors, final List alternates)
    {
        // Both lists are copied, so later changes by the caller do not reach this object; a null
        // argument throws NullPointerException.
        this.connectors = new ArrayList(connectors);
        this.alternates = new ArrayList(alternates);
    }

    /**
     * The internal lists are returned directly, so callers can change this response's contents.
     */
    public ArrayList getConnectors()
    {
        return connectors;
    }
    
    public ArrayList getAlternates()
    {
        return alternates;
    }
    
    /** Implementation of the Parcelable interface **/

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(connectors);
        dest.writeList(alternates);
    }    
    
    public static final Parcelable.Creator CREATOR = new ConnectorsResponseCreator();

    private final ArrayList connectors;
    private final ArrayList alternates;
}
