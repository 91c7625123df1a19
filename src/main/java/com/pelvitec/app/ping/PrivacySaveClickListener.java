package com.pelvitec.app.ping;

import android.view.View;

import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.shared.PreferencesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves the two announcement choices for the Ping chat account, then returns home.
 */
class PrivacySaveClickListener implements View.OnClickListener {
  final PingPrivacySettingsScreen screen;

  PrivacySaveClickListener(PingPrivacySettingsScreen screen) {
    this.screen = screen;
  }

  public void onClick(View version) {

    // The friends choice goes to the per-account local preferences and is committed synchronously.
    // The own-presence choice goes to the account through setPreferences.
    int accountId = PingAccounts.getPingChatAccountId(this.screen.getApplicationContext());
    boolean announceMe = this.screen.announceMeBox
        .isChecked();
    boolean announceMyFriends = this.screen.announceFriendsBox
        .isChecked();
    
    // Store the preference to announce online presence to friends.
    PreferencesProvider.forAccount(
        this.screen.getApplicationContext(), 
        accountId)
        .edit()
        .putBoolean("hidden_preference_announce_contacts",
            announceMyFriends)
        .commit();
    

    final Map<String, Object> preferences = new HashMap<String, Object>();
    // Store the preference to announce my own online presence.
    preferences.put("hidden_preference_announce_me",
        announceMe);
    
    // Store the changes!
    this.screen.pingManager.getAccount(
        accountId).setSettings((HashMap) preferences);
    
    // Return to the home page
    this.screen.returnToHome();
  }
}
