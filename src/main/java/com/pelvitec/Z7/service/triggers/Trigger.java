package com.pelvitec.Z7.service.triggers;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.util.FeedEntry;

/**
 * A push trigger decoded from an SMS: which client it is for, which account and what to do
 * (Z7Service.handleTrigger: 0 and 1 ask the relay, 3 completes an EAS sync). It travels to the
 * service as the "trigger" extra, so it is Parcelable; TriggerCreator reads the three ints back
 * in the constructor's order.
 */
public class Trigger implements Parcelable {

    /** Field ids of the decoded trigger entry. */
    static final int FIELD_TYPE = 1;
    static final int FIELD_ACCOUNT_ID = 2;

    public static final Parcelable.Creator CREATOR = new TriggerCreator();

    public final int type;
    public final int clientId;
    public final int accountId;

    public Trigger(int type, int clientId, int accountId) {
        this.type = type;
        this.clientId = clientId;
        this.accountId = accountId;
    }

    public Trigger(FeedEntry entry, int clientId) {
        this(entry.getInt(FIELD_TYPE, -1), clientId, entry.getInt(FIELD_ACCOUNT_ID, 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(clientId);
        dest.writeInt(accountId);
    }

    @Override
    public String toString() {
        return "Trigger[type=" + type + ", clientId=" + clientId + ", accountId=" + accountId + "]";
    }
}
