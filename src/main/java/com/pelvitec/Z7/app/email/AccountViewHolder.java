/*
 * Caches the views of one account row so the owning adapter can reuse them without looking them up
 * again. Every view field starts null and stays null until it is assigned elsewhere.
 */
package com.pelvitec.Z7.app.email;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class AccountViewHolder {

    ImageView accountIcon;
    TextView emailText;
    TextView nameText;
    TextView statusText;
    ProgressBar progressBar;
    ImageView statusIcon;
    final EmailHomeActivity.AccountsEmailHomeAdapter owner;

    AccountViewHolder(EmailHomeActivity.AccountsEmailHomeAdapter emailhomeactivity_accountsemailhomeadapter) {
        owner = emailhomeactivity_accountsemailhomeadapter;
        accountIcon = null;
        nameText = null;
        emailText = null;
        statusText = null;
        statusIcon = null;
        progressBar = null;
    }
}
