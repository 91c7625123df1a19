/*
 * Starts the provisioning screen with isFirst and prov_go_to_inbox set and filter set to 1. The
 * intent is built on the activity's parent, so the activity must be hosted inside another
 * activity.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.Provisioning;

class EmailHomeProvisioningClickListener implements android.view.View.OnClickListener {

    final EmailHomeActivity activity;

    EmailHomeProvisioningClickListener(EmailHomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Intent intent = new Intent(activity.getParent(), Provisioning.class);
        intent.putExtra("isFirst", true);
        intent.putExtra("filter", 1);
        intent.putExtra("prov_go_to_inbox", true);
        activity.startActivity(intent);
    }
}
