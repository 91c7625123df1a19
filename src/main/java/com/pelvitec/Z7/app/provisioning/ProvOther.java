/*
 * Walks the user through manual email server setup in up to four screens: protocol choice,
 * incoming server, outgoing (SMTP) server and a review page. onCreate reads the "isp_type" extra
 * to pick the starting stage and POP or IMAP, copies the intent extras into params, and fills in
 * defaults built from the email address's domain. runProgressTask redraws whatever screen the
 * stage field selects from params, and the attached listeners receive this activity. The back key
 * steps the stage down, and handleProvisioningMessage either opens ProvPost on success or returns
 * to the protocol screen for error id 4.
 */
package com.pelvitec.Z7.app.provisioning;

import static com.pelvitec.Z7.common.Z7Base.INCOMING_AUTH_TYPE;
import static com.pelvitec.Z7.common.Z7Base.INCOMING_PORT;
import static com.pelvitec.Z7.common.Z7Base.INCOMING_SERVER;
import static com.pelvitec.Z7.common.Z7Base.INCOMING_SSL;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_AUTH;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_PASSWORD;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_PORT;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_SERVER;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_SSL;
import static com.pelvitec.Z7.common.Z7Base.OUTGOING_USERNAME;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.account.proxy.Validatable;

/**
 * This provisioning activity prompts the user for the protocol and the
 * incoming/outgoing email server information: server, port, username, if
 * using SSL on each connection, and various other related configuration options.
 */
public class ProvOther extends ProvActivity
{
    /**
     * Tag passed to Z7Logger by onKeyDown and handleProvisioningMessage.
     */
    public static String logTag = "ProvOther";

    /**
     * Copied from the "_connector" extra in onCreate.
     */
    String connector;
    /**
     * Working copy of the launching intent's extras plus every server setting, keyed by the Z7Base
     * constants turned into strings (for example INCOMING_SERVER+""); each stage's screen is
     * filled from it and the review stage reads its final values.
     */
    Bundle params;
    /**
     * When non-null and the launched activity is cancelled, onActivityResult hands it back to the
     * syncer's selectAccount.
     */
    Validatable pendingRequest;

    public String stageExtraKey = "stage";

    /*
     * 0 -> ISP Type Selection
     * 1 -> IMAP/POP Settings
     * 2 -> SMTP Settings
     * 3 -> Review page
     */
    boolean usePop = true;
    /**
     * When true, the SMTP screen shows the incoming "username"/"password" and the review page
     * hides the separate outgoing user name.
     */
    boolean useSameSettings = true;
    /**
     * Selects the screen runProgressTask draws, using the 0 to 3 mapping above; changed by
     * onCreate, onKeyDown and handleProvisioningMessage.
     */
    int stage = 1;
    /**
     * Keeps the custom title feature from being set more than once when stage 0 is drawn again.
     */
    boolean titleShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize form members from previous intents if possible
        int isp = getIntent().getIntExtra("isp_type", 1);
        // Type 6 starts at protocol selection and leaves usePop at its default; any other value,
        // including the default 1 when the extra is absent, goes straight to stage 1, with POP
        // only for 2 (for example 3 gives IMAP).
        if (isp == 6){
            stage = 0; // Alternate isp type
        } else{
            usePop = (isp == 2);
            stage = 1; // IMAP/POP
        }

        // Params
        params = new Bundle();
        params.putAll(getIntent().getExtras());
        connector = params.getString("_connector");

        String emailName = params.getString("email");
        int atIndex = emailName.indexOf('@');
        String shortName = emailName.substring(atIndex + 1);

        // Initialize default values for rest of input fields

        params.putBoolean(INCOMING_SSL+"", false);
        params.putBoolean(INCOMING_AUTH_TYPE+"", false);
        params.putString(OUTGOING_SERVER+"", "smtp." + shortName);
        params.putString(OUTGOING_PORT+"", 25+"");
        params.putBoolean(OUTGOING_SSL+"", false);
        params.putBoolean(OUTGOING_AUTH+"", false);
        params.putString(OUTGOING_USERNAME+"", params.getString("username"));
        params.putString(OUTGOING_PASSWORD+"", params.getString("password"));
        params.putString(INCOMING_SERVER+"",
                (usePop ? "pop." : "imap.") + shortName);
        params.putString(INCOMING_PORT+"", (usePop ? 110 : 143) + "");
        params.putInt("isp_type", usePop ? 2 : 3);

        runProgressTask();
    }

    /**
     * Replaces the whole content view on each call, so views found in an earlier stage are
     * discarded and every field is refilled from params, not from what was on screen before.
     */
    final void runProgressTask()
    {
        switch (stage)
        {
            case 0:
            {
                setContentView(R.layout.prov_other_protocol);
                break;
            }
            case 1:
            {
                setContentView(R.layout.prov_other_incoming);

                ((EditText)findViewById(R.id.server)).setText(params.getString(INCOMING_SERVER+""));
                EditText port = (EditText)findViewById(R.id.port);
                port.setText(params.getString(INCOMING_PORT+""));
                CheckBox ssl = (CheckBox)findViewById(R.id.check1);
                ssl.setChecked(params.getBoolean(INCOMING_SSL + ""));
                // The SSL checkbox listener is handed the port field along with this activity.
                ssl.setOnCheckedChangeListener(new ProvOtherSslPortListener(ProvOther.this, port));
                CheckBox ntlm = (CheckBox)findViewById(R.id.check2);


                // For POP the NTLM checkbox is made INVISIBLE, not GONE, so it keeps its layout
                // space, and its checked state is not restored.
                if(usePop){
                    ntlm.setVisibility(View.INVISIBLE);
                }
                else {
                    ntlm.setChecked(params.getBoolean(INCOMING_AUTH_TYPE + ""));
                }
                break;
            }
            case 2:
            {
                setContentView(R.layout.prov_other_outgoing);

                ((EditText)findViewById(R.id.server)).setText(params.getString(OUTGOING_SERVER+""));
                EditText port = (EditText)findViewById(R.id.port);
                port.setText(params.getString(OUTGOING_PORT+""));
                CheckBox ssl = (CheckBox)findViewById(R.id.check1);
                ssl.setChecked(params.getBoolean(OUTGOING_SSL + ""));
                ssl.setOnCheckedChangeListener(new ProvOtherSmtpPortListener(ProvOther.this, port));

                // Authentication area
                LinearLayout smtpAuth = (LinearLayout)findViewById(R.id.smtp_auth_layout);
                CheckBox auth = (CheckBox)findViewById(R.id.check2);
                auth.setChecked(params.getBoolean(OUTGOING_AUTH + ""));
                // The authentication checkbox listener is handed the whole credentials layout,
                // smtpAuth.
                auth.setOnCheckedChangeListener(new ProvOtherCredentialsToggleListener(ProvOther.this, smtpAuth));

                CheckBox useSame = (CheckBox)findViewById(R.id.check3);
                EditText smtpUsername = (EditText)findViewById(R.id.username);
                EditText smtpPassword = (EditText)findViewById(R.id.password);
                useSame.setChecked(useSameSettings);
                useSame.setOnCheckedChangeListener(new ProvOtherAuthToggleListener(ProvOther.this, smtpUsername, smtpPassword));
                // With shared settings the fields show the incoming credentials and keep the
                // layout's own enabled state; with separate settings they show the stored outgoing
                // values and are explicitly enabled for editing.
                if (useSameSettings)
                {
                    smtpUsername.setText(params.getString("username"));
                    smtpPassword.setText(params.getString("password"));
                } else
                {
                    smtpUsername.setText(params.getString(OUTGOING_USERNAME+""));
                    smtpPassword.setText(params.getString(OUTGOING_PASSWORD+""));
                    smtpUsername.setEnabled(true);
                    smtpPassword.setEnabled(true);
                }
                // The credentials area follows the authentication box just restored from params,
                // and GONE also removes its space.
                smtpAuth.setVisibility(auth.isChecked() ? View.VISIBLE : View.GONE);
                break;
            }
            case 3:
            {
                // Summary page where each optional flag line is hidden with GONE when its boolean
                // in params is false.
                setContentView(R.layout.prov_review);

                TextView tv = (TextView)findViewById(R.id.email);
                tv.setText(params.getString("email"));

                tv = (TextView)findViewById(R.id.username);
                tv.setText(params.getString("username"));

                tv = (TextView)findViewById(R.id.incoming_server);
                tv.setText(params.getString(INCOMING_SERVER+"") + ":" + params.getString(INCOMING_PORT+""));

                if(!params.getBoolean(INCOMING_SSL+""))
                {
                    tv = (TextView)findViewById(R.id.use_ssl_in);
                    tv.setVisibility(View.GONE);
                }
		
                if(!params.getBoolean(INCOMING_AUTH_TYPE+""))
                {
                    tv = (TextView)findViewById(R.id.use_ntlm);
                    tv.setVisibility(View.GONE);
                }
		
                tv = (TextView)findViewById(R.id.outgoing_server);
                tv.setText(params.getString(OUTGOING_SERVER+"") + ":" + params.getString(OUTGOING_PORT+""));

                if(!params.getBoolean(OUTGOING_SSL+""))
                {
                    tv = (TextView)findViewById(R.id.use_ssl_out);
                    tv.setVisibility(View.GONE);
                }

                LinearLayout authLayout = (LinearLayout)findViewById(R.id.auth_layout);
                // Without SMTP auth both the "requires auth" line and the auth block are hidden;
                // with auth and shared settings only the name area is hidden; with separate
                // settings the "use same settings" note is hidden and the outgoing user name is
                // shown, but never the password.
                if(!params.getBoolean(OUTGOING_AUTH+""))
                {
                    tv = (TextView)findViewById(R.id.require_auth);
                    tv.setVisibility(View.GONE);
                    authLayout.setVisibility(View.GONE);
                } else
                {
                    authLayout.setVisibility(View.VISIBLE);
                    LinearLayout authArea = (LinearLayout)findViewById(R.id.auth_name_password);
                    if (useSameSettings)
                    {
                        authArea.setVisibility(View.GONE);
                    } else
                    {
                        authArea.setVisibility(View.VISIBLE);
                        tv = (TextView)findViewById(R.id.use_same_settings);
                        tv.setVisibility(View.GONE);
                        tv = (TextView)findViewById(R.id.out_username);
                        tv.setText(params.getString(OUTGOING_USERNAME+""));
                    }
                }
                break;
            }
        }
        // Stays null for stages 1 to 3; only stage 0 passes the provisioning title name to
        // updateTitleBar.
        String titleToShow = null;
        TextView text = (TextView)findViewById(R.id.desc);
        if(stage == 0)
        {
            if(!titleShown){
                getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);
                titleShown = true;
            }
            titleToShow = provisioningState.titleName;
            text.setText(R.string.opi_page_lb_text_protocol);
            // Both protocol buttons share nextClickListener, and stage 0 has no separate next
            // button.
            Button button = (Button)findViewById(R.id.imap);
            button.setOnClickListener(nextClickListener);
            button = (Button)findViewById(R.id.pop);
            button.setOnClickListener(nextClickListener);
        } else
        {
            // The description template's "{0}" placeholder is replaced with the POP or IMAP label
            // chosen by usePop.
            String type = getString(usePop ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            text.setText(getString(R.string.opi_page_lb_text).replace("{0}", type));
            Button button = (Button)findViewById(R.id.next_button);
            button.requestFocus();
            button.setOnClickListener(nextClickListener);
        }
        updateTitleBar(titleToShow, stringResources.getProviderIcon(provisioningState.serverType),4);
    }
    /**
     * Built when the instance is constructed, which is before onCreate, so it is already set the
     * first time runProgressTask attaches it.
     */
    private View.OnClickListener nextClickListener = new ProvOtherNextClickListener(ProvOther.this);

    /*
     * Updates the incoming server name, and its default port, based on the isp type
     */
    void updateServerNames(boolean isPop)
    {
        // Derives the domain the same way onCreate does.
        String emailName = params.getString("email");
        int atIndex = emailName.indexOf('@');
        String shortName = emailName.substring(atIndex + 1);

        params.putString(INCOMING_SERVER+"",
                (isPop ? "pop." : "imap.") + shortName);

        // We only assign default port numbers if SSL is not in play
        if(!params.getBoolean(INCOMING_SSL+"",false))
        {
            params.putString(INCOMING_PORT+"", (isPop ? 110 : 143) + "");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back moves one stage back only while stage is above 1, so stages 0 and 1 fall through to
        // the superclass; any exception from redrawing is logged, not thrown, and the back key is
        // always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (stage > 1)
            {
                stage--;
                try
                {
                    runProgressTask();
                } catch (Exception e)
                {
                    Z7Logger.severe(logTag, "init mStage=" + stage, e);
                }
            } else
            {
                super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void handleProvisioningMessage(android.os.Message msg)
    {
        // A "result" of 4 takes the completion path; any other value is treated as a failure and
        // its "id" is checked.
        Z7Logger.info(logTag, "ProvOther.handleMessage " + msg);

        Bundle b = msg.getData();
        int result = b.getInt("result");
        if (result == 4)
        {
            // Acts only on what 98 and only while this activity is the current provisioning
            // activity; ProvPost gets the original extras plus account id, nickname and connector
            // title, is started with request code 102, and the progress display is then stopped.
            if ((msg.what == 98) && (provisioningState.activity == this))
            {
                Intent i = new Intent(getApplicationContext(), ProvPost.class);
                i.putExtras(getIntent());
                i.putExtra("account_id", msg.arg2);
                i.putExtra("nickname", msg.getData().getString("nickname"));
                i.putExtra("_connector", provisioningState.titleName);
                startActivityForResult(i, 102);
                stopProgress();
            }
        } else
        {
            int errorId = b.getInt("id");

            Z7Logger.warning(logTag, "Failed status id :" + errorId);
            // Error id 4 returns to the protocol selection stage
            if (errorId == 4)
            {

                // Any other error id is only logged and leaves the current screen as it is.
                stage = 0;
		
                runProgressTask();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // RESULT_CANCELED from the launched activity, with a request pending, reselects that
        // request's account before the superclass handles the result.
        if ((resultCode == RESULT_CANCELED) && (pendingRequest != null))
        {
            accountManager.getSyncer().selectAccount(pendingRequest);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
