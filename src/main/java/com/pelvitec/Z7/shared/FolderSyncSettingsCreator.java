package com.pelvitec.Z7.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Internal creator class used by android framework to get at
 * <code>FolderSyncSettings</code> instances created from a <code>Parcel</code>
 * instance.
 * </p>
 *
 */
final class FolderSyncSettingsCreator implements Parcelable.Creator {

    /**
     * {@inheritDoc}
     *
     * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
     */
    @Override
    public FolderSyncSettings createFromParcel(final Parcel source) {

        return parseFromParcel(source);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    @Override
    public FolderSyncSettings[] newArray(final int size) {

        return newFolderSyncSettingsArray(size);
    }

    public FolderSyncSettings parseFromParcel(final Parcel source) {

        // A Parcel must be read in the order it was written, so the constructor's reads must match
        // the writing side.
        return new FolderSyncSettings(source);
    }

    public FolderSyncSettings[] newFolderSyncSettingsArray(final int size) {

        // Slots start as null; the framework fills them.
        return new FolderSyncSettings[size];
    }

}
