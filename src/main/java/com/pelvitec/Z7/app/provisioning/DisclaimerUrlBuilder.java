package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Query parameters that the online disclaimer and subscription renewal pages receive: the user's
 * language and the client version.
 */
class DisclaimerUrlBuilder {

  private DisclaimerUrlBuilder() {
  }

  static String buildQuery(Context context) {
    String version = "";
    try {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // own package: always installed
    }
    return "lang=" + Uri.encode(Locale.getDefault().getLanguage())
        + "&version=" + Uri.encode(version == null ? "" : version);
  }

  static String buildRenewalQuery(Context context) {
    return buildQuery(context) + "&action=renew";
  }
}
