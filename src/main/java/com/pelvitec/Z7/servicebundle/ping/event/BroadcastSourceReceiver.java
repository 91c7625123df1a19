package com.pelvitec.Z7.servicebundle.ping.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the broadcasts of a BroadcastSource and hands their extras to it, with the intent's
 * action under "src_action", which the source modules switch on.
 */
class BroadcastSourceReceiver extends BroadcastReceiver {

    final BroadcastSource owner;

    BroadcastSourceReceiver(BroadcastSource owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        bundle.putString("src_action", intent.getAction());
        this.owner.dispatch(bundle);
    }
}
