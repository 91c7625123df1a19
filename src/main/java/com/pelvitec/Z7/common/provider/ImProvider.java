package com.pelvitec.Z7.common.provider;

import android.net.Uri;

/**
 * IM networks that an IM link can name: as the host of the link (imto://msn/alice) or, for a link
 * without host, as the last part of an intent category (com.android.im.category.MSN).
 */
public enum ImProvider
{
    AIM("AIM"),
    MSN("MSN"),
    YAHOO("Yahoo"),
    GTALK("GTalk"),
    ICQ("ICQ"),
    JABBER("Jabber"),
    FACEBOOK("Facebook"),
    MYSPACE("MySpace");

    /** The network name; lower-cased it is the account's name_id. */
    public final String name;

    ImProvider(String name)
    {
        this.name = name;
    }

    private static ImProvider fromName(String name)
    {
        if (name != null)
        {
            for (ImProvider provider : values())
            {
                if (provider.name.equalsIgnoreCase(name))
                {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * @return the network that ends the category after its last dot, or null.
     */
    public static ImProvider fromCategory(String category)
    {
        if (category == null)
        {
            return null;
        }
        return fromName(category.substring(category.lastIndexOf('.') + 1));
    }

    /**
     * @return the network named by the host of the link, or null.
     */
    public static ImProvider fromUri(Uri uri)
    {
        return uri == null ? null : fromName(uri.getHost());
    }
}
