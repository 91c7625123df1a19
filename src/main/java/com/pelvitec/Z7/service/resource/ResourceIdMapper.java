/*
 * Converts between ResourceId and FeedEntry messages; fromMessage and toMessage use the same
 * numbered slots (101 to 106), so a message built by one can be read by the other.
 */
package com.pelvitec.Z7.service.resource;

import android.text.TextUtils;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class deals with the conversion between {@link ResourceId} and {@link FeedEntry} messages.
 */
public class ResourceIdMapper {

    /**
     * getLong defaults to 0, so a missing, zero or negative timestamp gives a null date rather
     * than the epoch; 1000 gives a Date one second after the epoch.
     */
    public static ResourceId fromMessage(FeedEntry message) {

        String uid = message.getString(101);
        String baseEntryId = message.getString(102);
        String type = firstOrNull(message.getList(105));
        String provisioningId = message.getString(103);
        String locale = message.getString(104);
        long timestamp = message.getLong(106, 0);

        return new ResourceId(
                uid,
                baseEntryId,
                type,
                provisioningId,
                locale,
                timestamp > 0 ? new Date(timestamp) : null);
    }

    /**
     * The content type travels as a list and only its first element is used; both a null and an
     * empty list give null.
     */
    private static String firstOrNull(List list) {
        if (list == null) {
            return null;

        } else if (list.isEmpty()) {
            return null;

        }
        return (String) list.get(0);
    }

    /**
     * Null or empty strings and a null date are left out of the message; the type is wrapped in a
     * one-element list because fromMessage reads slot 105 as a list.
     */
    public static FeedEntry toMessage(ResourceId resourceId) {
        FeedEntry message = new FeedEntry();

        String uid = resourceId.getUid();
        String baseEntryId = resourceId.getBaseId();
        String type = resourceId.getContentType();
        String provisioningId = resourceId.getProvisioningId();
        String locale = resourceId.getLocale();
        Date date = resourceId.getTimestamp();

        if (!TextUtils.isEmpty(uid)) message.put(101, uid);
        if (!TextUtils.isEmpty(baseEntryId)) message.put(102, baseEntryId);
        if (!TextUtils.isEmpty(type)) {
            List contentType = new ArrayList();
            contentType.add(type);
            message.put(105, contentType);
        }
        if (!TextUtils.isEmpty(provisioningId)) message.put(103, provisioningId);
        if (!TextUtils.isEmpty(locale)) message.put(104, locale);
        if (date != null) message.put(106, date);

        return message;
    }

}
