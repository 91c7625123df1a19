package com.pelvitec.calendar.sync;

import com.pelvitec.eas.model.EmailMessage;

import java.io.File;

/**
 * Tells where the body or an attachment of a fetched message is cached.
 */
public interface CacheFileProvider {
    File cacheFileFor(EmailMessage message, String fileName);
}
