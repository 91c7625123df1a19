/*
 * Shows the subscription renewal disclaimer in a WebView and collects acceptance. onCreate
 * finishes at once if the disclaimer was already accepted. Otherwise it loads a local disclaimer
 * file when present and non-empty, or else the online URL with DisclaimerUrlBuilder's query, under
 * a non-cancelable spinner. The accept button starts disabled; its state is restored from saved
 * state, or it is enabled when request 203 returns. The check box and the buttons hand off to
 * their Disclaimer listeners.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

public class ProvWebDisclaimer extends ProvActivity
{

    Button acceptButton;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Z7Logger.fine("ProvWebDisclaimer","onCreate()");

        if (SubscriptionStatus.isDisclaimerAccepted(this))
        {
            finish();
        }
        else
        {
            setContentView(R.layout.prov_disclaimer_web);

            String title = getString(R.string.subscription_renewal_disclaimer_title);

            updateTitleBar(title, null, 2);

            loadDisclaimer();

            acceptButton = (Button) findViewById(R.id.accept_button);
            acceptButton.setOnClickListener(new DisclaimerAcceptListener(this));

            // set button status based on saved state
            boolean enabled = savedInstanceState != null ? savedInstanceState.getBoolean("IsAcceptButtonAvailable") : false;
            acceptButton.setEnabled(enabled);

            Button declineButton = (Button) findViewById(R.id.decline_button);
            declineButton.setOnClickListener(new DisclaimerDeclineListener(this));
            CheckBox acceptCheckbox = (CheckBox) findViewById(R.id.accept_checkbox);
            acceptCheckbox.setOnCheckedChangeListener(new DisclaimerCheckListener(this));
        }
    }

    private void loadDisclaimer()
    {
        String disclaimerUrl;

        // Check for local copy of disclaimer first
        File disclaimerFile = new File(getString(R.string.client_android_on_device_subscription_renewal_disclaimer_file));

        // An empty local file is treated as absent, and the online copy is used instead.
        if (disclaimerFile.exists() && (disclaimerFile.length() > 0))
        {
            disclaimerUrl = Uri.fromFile(disclaimerFile).toString();
        }
        else
        {
            disclaimerUrl = getString(R.string.client_on_device_subscription_renewal_disclaimer_url);

            // With no online URL configured, the disclaimer is marked as accepted and the activity
            // finishes.
            if (null == disclaimerUrl)
            {
                SubscriptionStatus.setDisclaimerAccepted((Context) this, true);
                finish();
            }

            // Add parameters for online disclaimer
            String query = disclaimerUrl + "?" + DisclaimerUrlBuilder.buildQuery(this);
            disclaimerUrl = query;

        }

        WebView mWeb = (WebView) findViewById(R.id.web_view);
        mWeb.setWebViewClient(new WebViewClient());
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWeb.getSettings().setTextSize(WebSettings.TextSize.LARGER);

        // Replaces the plain WebViewClient set above with DisclaimerWebViewClient.
        mWeb.setWebViewClient(new DisclaimerWebViewClient(this));
        try
        {
            Z7Logger.info("ProvWebDisclaimer","loadUrl "+disclaimerUrl);
            // The spinner is shown before loading starts; hideProgress is the way to dismiss it.
            runProgressTask();
            mWeb.loadUrl(disclaimerUrl);
        }
        catch (Exception e)
        {
            Z7Logger.severe("ProvWebDisclaimer","webView.loadUrl Exception, "+disclaimerUrl, e);
        }        

    }

    protected void runProgressTask()
    {
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.setMessage(getResources().getString(R.string.prov_one_moment));
        // The dialog cannot be cancelled, so key presses are left to ProgressKeyListener.
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setOnKeyListener(new ProgressKeyListener(this));
        this.loadingDialog.show();
    }

    protected void hideProgress()
    {
        // Nothing is dismissed when there is no dialog, it is already hidden, or the activity is
        // finishing.
        if ((this.loadingDialog == null) || (!this.loadingDialog.isShowing()) || (isFinishing()))
        {
            return;
        }
        this.loadingDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Looks up the button again so the saved flag reflects the current view.
        acceptButton = (Button) findViewById(R.id.accept_button);
        bundle.putBoolean("IsAcceptButtonAvailable", acceptButton.isEnabled());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        Z7Logger.fine("ProvWebDisclaimer","onActivityResult()");
        // Only request 203 enables accept; other results are ignored and the base class is not
        // called.
        if (requestCode == 203)
        {
            acceptButton.setEnabled(true);
        }
    }

   
}
