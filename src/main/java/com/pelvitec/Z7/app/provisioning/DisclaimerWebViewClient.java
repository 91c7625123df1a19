package com.pelvitec.Z7.app.provisioning;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Web view client that handles web disclaimer page events.
 * It hides the progress when the page is loaded and logs errors.
 */
class DisclaimerWebViewClient extends WebViewClient {
  final ProvWebDisclaimer disclaimer;

  DisclaimerWebViewClient(ProvWebDisclaimer provWebDisclaimer) {
    disclaimer = provWebDisclaimer;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // The progress indicator is hidden after every finished page load.
    super.onPageFinished(view, url);
    Z7Logger.finest("ProvWebDisclaimer", "Disclaimer onPageFinished(), " + url);
    disclaimer.hideProgress();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    // Errors are only logged. No dialog is shown and progress is not touched here.
    super.onReceivedError(view, errorCode, description, failingUrl);
    Z7Logger.finest("ProvWebDisclaimer", "Disclaimer onReceivedError(), "
        + errorCode + ", " + description + ", " + failingUrl);
  }
}
