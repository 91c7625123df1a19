package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Answer of a migration info request: the accounts (MigratedAccountInfo) to migrate.
 */
public class MigrationInfoResponse implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MigrationInfoResponseCreator();

    private final List accounts;

    public MigrationInfoResponse(List accounts) {
        this.accounts = accounts;
    }

    public List getAccounts() {
        return accounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(accounts);
    }
}
