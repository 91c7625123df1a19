/*
 * Thin wrapper over ContentProviderOperation.Builder; withValue and withBackReference return the
 * wrapper for chaining, and build produces the final operation.
 */
package com.pelvitec.contact;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

class ContactOperationBuilder
{
    ContactOperationBuilder withValue(String key, Object value)
    {
        builder.withValue(key, value);
        return this;
    }

    ContentProviderOperation.Builder builder;
    ContentValues values;

    final ContactManagerCore owner;

    public ContactOperationBuilder(ContactManagerCore owner, ContentProviderOperation.Builder builder)
    {
        this.owner = owner;
        this.builder = builder;
    }

    ContactOperationBuilder withBackReference(String key, int value)
    {
        // When the batch is applied, the value becomes the id from the result of the operation at
        // that index.
        builder.withValueBackReference(key, value);
        return this;
    }

    ContentProviderOperation build()
    {
        return builder.build();
    }
}
