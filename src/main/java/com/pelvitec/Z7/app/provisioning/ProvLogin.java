/*
 * Collects account credentials for one connector taken from the shared provisioning state and
 * submits them to create an account. onCreate reads mode flags from the launching intent and
 * inflates the layout chosen by getLayoutId. runProgressTask then wires the fields, labels,
 * service spinner, staged prefill and the rules for enabling Next. submit checks the fields, saves
 * IM checkbox options, builds a bundle in buildLoginBundle and passes it to the syncer's
 * addAccount. Replies reach handleProvisioningMessage, which shows a dialog, moves to ProvOther,
 * or registers the account and opens ProvPost; subscription errors go through
 * handleSubscriptionMessage.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.TextInputValidator;
import com.pelvitec.Z7.app.im.ImLoginSettingsHelper;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Credentials screen of provisioning. It picks the connector from provisioningState.connectors by
 * the "provider" extra and builds a form shaped by the msn, owa, eas, other and staged extras. It
 * then submits a login bundle to AccountService; the results come back through handleProvisioningMessage.
 */
public class ProvLogin extends ProvActivity {

    /**
     * Mode flags are read once from the intent extras in onCreate. They pick the layout and
     * labels, decide which fields count toward enabling Next, and decide under which key the email
     * goes into the login bundle.
     */
    private boolean msnMode;
    protected boolean owaMode;
    private boolean easMode;
    /**
     * Server URL from the "url" extra; it is copied into the login bundle only in owa or eas mode.
     */
    protected String serverUrl;
    private ArrayAdapter serviceAdapter;

    /**
     * Server name of the selected connector. It feeds the focus listener on the user name and
     * usesEmailAsUsername.
     */
    private String providerName;

    protected EditText userNameField;
    protected EditText passwordField;
    protected EditText emailField;
    protected EditText connectorField;
    protected Button nextButton;
    /**
     * True when the inflated layout has a user_name view; otherwise submit sends an empty user
     * name without checking anything.
     */
    protected boolean hasUserNameField;
    /**
     * True only after the "connector" extra revealed the connector field, which makes that field
     * required in submit.
     */
    protected boolean connectorVisible;

    /**
     * When true, submit requires the email field and lowercases it. It is set whenever the email
     * row is shown or a staged email is filled in.
     */
    protected boolean emailPrefilled;
    protected View.OnKeyListener passwordKeyListener = new EnterKeyListener(this);
    /**
     * Entry at the "provider" index of provisioningState.connectors. It supplies the ISP entries
     * and labels, and the name, type and port copied into every login bundle.
     */
    Connector connector;
    /**
     * Copied into each login bundle as "ignore_cert"; this class only reads it.
     */
    boolean ignoreCert;

    Validatable accountInfo;

    /**
     * Holds the IM checkbox choices. It stays empty when no IM helper exists, and that emptiness
     * is what handleProvisioningMessage tests before calling setFlags.
     */
    private Bundle loginOptions = new Bundle();

    ImLoginSettingsHelper imSettingsHelper;

    View.OnClickListener nextClickListener = new LoginClickListener(this);

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.provisioning.ProvActivity#onCreate(android .os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without connectors the provider index cannot be resolved, so the screen closes before
        // any layout is inflated.
        if (provisioningState.connectors == null || provisioningState.connectors.isEmpty()) {
            Z7Logger.severe("ProvLogin", "connectors list not set. aboring.");
            finish();
            return;
        }

        msnMode = getIntent().getBooleanExtra("msn", false);
        owaMode = getIntent().getBooleanExtra("owa", false);
        easMode = getIntent().getBooleanExtra("eas", false);
        serverUrl = getIntent().getStringExtra("url");
        // Defaults to index 0; an index past the end of the list makes List.get throw.
        int providerPos = getIntent().getIntExtra("provider", 0);
        connector = provisioningState.connectors.get(providerPos);
        Z7Logger.fine("Connector:", "" + connector);
        // other_id is a string resource id. When it is present, its text replaces
        // provisioningState.otherName, which is later sent as "_connector" to ProvOther and
        // ProvPost.
        int idOther = getIntent().getIntExtra("other_id", -1);
        provisioningState.otherName = idOther == -1 ? provisioningState.otherName : getString(idOther);

        // The layout must be set before runProgressTask, because every findViewById there reads
        // from it.
        setContentView(getLayoutId());

        runProgressTask();

        // These calls come after runProgressTask because nextButton and passwordField are only
        // assigned there.
        attachKeyListener();
        nextButton.setOnClickListener(getNextClickListener());
        // The keyboard opens on the user name field, except on a non-IM msnMode screen, where the
        // email field gets it.
        EditText nameField = provisioningState.isIm() || !msnMode ? userNameField : emailField;
        AppUtility.showKeyboardDelayed(nameField, this);

    }

    /**
     * Look up the form views and set up labels, service list and button state.
     */
    protected void runProgressTask() {

        userNameField = (EditText) findViewById(R.id.user_name);
        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.email);
        nextButton = (Button) findViewById(R.id.next_button);

        hasUserNameField = userNameField != null;

        List ispNames = getIspNames();
        // If the service list is empty, assume the default email domains.
        if (ispNames.size() == 0 && provisioningState.isIm()) {
            // Only msnMode gets the fallback list; other IM screens keep an empty list, and the
            // spinner is then hidden below.
            if (msnMode) {
                ispNames = defaultEmailDomains();
                ispNames.add(getString(R.string.provisioning_login_other_isp_service));
            }
        }
        Resources res = getResources();
        TextView desc = (TextView) findViewById(R.id.desc);

        // owa and eas screens share one description built from a step line and an info line, and
        // relabel the user name. Every {0} in the footnote text becomes a backslash.
        if (owaMode || easMode) {
            StringBuilder temx = new StringBuilder();
            temx.append(res.getString(R.string.owa_creds_page_step));
            temx.append("\n");
            temx.append(res.getString(R.string.owa_creds_page_info));
            desc.setText(temx.toString());

            TextView userNameTitle = (TextView) findViewById(R.id.user_name_title);
            userNameTitle.setText(R.string.owa_creds_page_lb_text_username);
            TextView footnoteTitle = (TextView) findViewById(R.id.footnote);
            String strFootnote = res.getString(R.string.owa_creds_page_footnote).replace("{0}", "\\");
            footnoteTitle.setText(strFootnote);
        } else {
            desc.setText(res.getString(R.string.host_info_page_tb_text));
        }

        // The "connector" extra shows an editable connector field, prefilled from the connector
        // path when that path is non-empty.
        boolean dataDriven = getIntent().getBooleanExtra("connector", false);
        if (dataDriven) {
            View connectorLayout = findViewById(R.id.connector_layout);
            connectorLayout.setVisibility(View.VISIBLE);

            connectorField = (EditText) findViewById(R.id.connector);
            String path = connector.getPath();

            if (path != null && !"".equals(path)) {
                connectorField.setText(path);
            }

            connectorField.setEnabled(true);
            connectorVisible = true;
        }

        providerName = connector.getServer();
        // Titles are looked up by key and the connector's server name, falling back to the
        // built-in strings when no override exists.
        String usernameTitle =
                stringResources.lookupStringOrDefault("credentials_page_lb_user_name", connector.getServer(),
                        R.string.credentials_page_lb_user_name);
        String passwordTitle =
                stringResources.lookupStringOrDefault("credentials_page.lb.password", connector.getServer(), R.string.credentials_page_lb_password);
        TextView userNameTitle = (TextView) findViewById(R.id.user_name_title);
        userNameTitle.setText(usernameTitle);
        TextView passwordTitleView = (TextView) findViewById(R.id.password_title);
        passwordTitleView.setText(passwordTitle);
        TextView emailTitle = (TextView) findViewById(R.id.email_title);
        // The email row is shown for secure connectors, and always in the "other" flow below.
        boolean hasEmailField = connector.isSecure();

        // The "other" extra overwrites the description and the titles set above, so this block
        // must come after them.
        if (getIntent().getBooleanExtra("other", false)) {
            desc.setText(res.getString(R.string.opi_creds_page_lb_text));
            userNameTitle.setText(res.getString(R.string.opi_creds_page_lb_text_username));
            passwordTitleView.setText(res.getString(R.string.opi_creds_page_lb_text_password));
            emailTitle.setText(res.getString(R.string.opi_creds_page_lb_text_email));
            hasEmailField = true;
        }

        if (hasEmailField) {
            String str = connector.getUser();
            View email = findViewById(R.id.email_layout);
            email.setVisibility(View.VISIBLE);
            // The connector user becomes an @-prefixed domain hint: "example.org" becomes
            // "@example.org", "@example.org" is kept as is, and null or empty gives an empty
            // field. Select-all on focus lets typing replace the hint.
            str = TextUtils.isEmpty(str) ? "" : (str.startsWith("@") ? str : "@" + str);
            emailField.setText(str);
            emailField.setSelectAllOnFocus(true);
            emailPrefilled = true;
        }

        // A staged login prefills and locks the user name, connector name and email from the
        // extras. In that case the msnMode spinner gets no selection listener.
        boolean isValidCombo = getIntent().getBooleanExtra("staged", false);
        Spinner spin = (Spinner) findViewById(R.id.spinner);
        // With no service names the spinner is hidden. Otherwise the msnMode layout supplies its
        // own spinner, while other layouts get a new Spinner added to email_services_layout.
        if (ispNames.isEmpty()) {
            if (spin != null) {
                spin.setVisibility(android.view.View.INVISIBLE);
            }
        } else {
            if (msnMode) {
                if (!isValidCombo) {
                    spin.setOnItemSelectedListener(new EmailDomainSelectedListener(this));
                    spin.dispatchSetSelected(true);
                }
            } else {
                // show the spinner
                View servicesLayout = findViewById(R.id.email_services_layout);
                servicesLayout.setVisibility(View.VISIBLE);

                LinearLayout servicesListContainer = (LinearLayout) findViewById(R.id.email_services_layout);
                spin = new Spinner(this);
                servicesListContainer.addView(spin);
            }

            TextView selectServiceText = (TextView) findViewById(R.id.email_select_service);
            if (selectServiceText != null) {
                // The prompt key is the server name plus a fixed suffix; when no entry exists, the
                // literal placeholder text is used.
                String promptText = stringResources.lookupString(connector.getServer() + "_credentials_page_server_selection_text");
                selectServiceText.setText(promptText != null ? promptText : "$Select service");
                spin.setPrompt(promptText != null ? promptText : "$Select service");
            }

            // The adapter wraps ispNames directly, so spinner positions equal list indices, which
            // the staged email matching below relies on.
            serviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ispNames);

            serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(serviceAdapter);
        }

        // Only plain credential screens attach the domain suffix focus listener, and only when
        // providerName is non-empty.
        if (!msnMode && !owaMode && !easMode) {
            addFocusListener(userNameField, providerName);
        }

        if (isValidCombo) {
            if (userNameField != null) {
                String user = getIntent().getStringExtra("username");
                userNameField.setText(user != null ? user : "");
                userNameField.setEnabled(false);
            }

            if (connectorField != null && getIntent().getStringExtra("connector_name") != null) {
                connectorField.setText(getIntent().getStringExtra("connector_name"));
                connectorField.setEnabled(false);
            }

            if (passwordField != null) {
                passwordField.requestFocus();
            }

            String email = getIntent().getStringExtra("email");
            if (email != null && email.length() > 0) {
                if (msnMode && spin != null) {
                    email = email.toLowerCase();
                    boolean shift = true;
                    // check if prefillemail matches to some of those combo
                    // values.
                    for (int i = 0; i < ispNames.size(); i++) {
                        String ispDomain = (String) ispNames.get(i);
                        // The lowercased email is matched by suffix against three known domain
                        // names. For example, with names at positions 0, 1 and 2 and an email
                        // matching the name at position 1, the spinner selects 1. When nothing
                        // matches, the last entry is chosen, which is the other-service item
                        // whenever one was appended.
                        if ((ispDomain.equalsIgnoreCase("valrevio.com") && email.endsWith("@valrevio.com"))
                                || (ispDomain.equalsIgnoreCase("msn.com") && email.endsWith("@msn.com"))
                                || (ispDomain.equalsIgnoreCase("live.com") && email.endsWith("live.com"))) {
                            spin.setSelection(i);
                            shift = false;
                            break;
                        }
                    }

                    if (shift) {
                        // no match, select the last entry.
                        spin.setSelection(ispNames.size() - 1);
                    }

                    // The spinner is locked whether or not a match was found, so the staged domain
                    // cannot be changed.
                    spin.setEnabled(false);
                }

                // A staged email replaces the @domain hint set earlier and counts as prefilled, so
                // submit will require it.
                if (emailField != null) {
                    emailField.setText(email);
                    emailField.setEnabled(false);
                    emailPrefilled = true;
                }
            }

        }

        // Only enable the button if all are fields are non-zero
        // length.
        if (msnMode && !provisioningState.isIm()) {
            // The starting state matches the fields TextInputValidator watches: email and password
            // for non-IM msnMode, all three when the email row is shown, otherwise user name and
            // password. onResume later enables the button whatever the fields hold.
            boolean enabled = emailField.getText().length() > 0 && passwordField.getText().length() > 0;
            nextButton.setEnabled(enabled);
            TextInputValidator.attach(nextButton, new TextView[] { emailField, passwordField });
        } else if (hasEmailField) {
            boolean enabled =
                    emailField.getText().length() > 0 && userNameField.getText().length() > 0 && passwordField.getText().length() > 0;
            nextButton.setEnabled(enabled);
            TextInputValidator.attach(nextButton, new TextView[] { emailField, userNameField, passwordField });
        } else {
            boolean enabled = userNameField.getText().length() > 0 && passwordField.getText().length() > 0;
            nextButton.setEnabled(enabled);
            TextInputValidator.attach(nextButton, new TextView[] { userNameField, passwordField });
        }

        // IM stuff
        if (provisioningState.isIm()) {
            // Only IM sessions create the helper. submit and handleProvisioningMessage use it, and
            // loginOptions, only when it exists.
            initImSettings();
        }
    }

    /**
     * Protected so subclasses can build a different helper; the callback is bound to this
     * activity.
     */
    protected void initImSettings() {

        imSettingsHelper = new ImLoginSettingsHelper(this, msnMode, new ImLoginCallback(this));

    }

    protected void attachKeyListener() {
        // IM screens leave the password field without this key listener.
        if (!provisioningState.isIm()) {
            passwordField.setOnKeyListener(passwordKeyListener);
        }
    }

    /**
     * Subclasses can return another listener; onCreate installs whatever this returns on
     * nextButton.
     */
    protected View.OnClickListener getNextClickListener() {
        return nextClickListener;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables Next on every resume, even with empty fields, so a button that submit
        // disabled becomes usable again after returning to this screen.
        if (nextButton != null){
            nextButton.setEnabled(true);
        }
    }

    /**
     * Returns a new mutable list on each call, so the caller can append the other-service entry to
     * it.
     */
    private static ArrayList defaultEmailDomains() {
        ArrayList<String> list = new ArrayList<>();
        list.add("valrevio.com");
        list.add("msn.com");
        list.add("live.com");
        return list;
    }

    /**
     * set of all supported ISP names.
     *
     */
    private List getIspNames() {
        // all stays true only while every non-null name has a dot after its first character: "a.b"
        // passes, while ".b" and "ab" fail. In msnMode, a list made only of such domain-like names
        // gets the other-service entry.
        boolean all = true;
        ArrayList<String> ispNames = new ArrayList<>();

        List<ISPServer> servers = connector.getEntries();

        if (servers != null) {
            for (ISPServer server : servers) {
                String name = server.getName();
                if (name != null) {
                    ispNames.add(name);
                    if (all && name.indexOf(".") <= 0){
                        all = false;
                    }
                }

            }

            if (all && msnMode && !ispNames.isEmpty()) {
                ispNames.add(getString(R.string.provisioning_login_other_isp_service));
            }
        }
        return ispNames;
    }

    /**
     * IM and msnMode pick one of four layouts. The layout decides which optional views exist, such
     * as the user name and the spinner, and hasUserNameField follows from that.
     */
    protected int getLayoutId() {
        int ret;
        if (provisioningState.isIm()) {
            ret = msnMode ? R.layout.prov_login_im_msn : R.layout.prov_login_im;
        } else {
            ret = msnMode ? R.layout.prov_login_msn : R.layout.prov_login;
        }
        return ret;
    }

    private void addFocusListener(EditText editText, String providerName) {
        if (!TextUtils.isEmpty(providerName)) {
            editText.setOnFocusChangeListener(new DomainSuffixFocusListener(this, providerName));
        }
    }

    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();
        Z7Logger.finest("ProvLogin", "NEW_ACCOUNT & PROV registered.");
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.app.provisioning.ProvActivity#unregisterCallbacks ()
     */
    @Override
    protected void unregisterCallbacks() {
        super.unregisterCallbacks();
        Z7Logger.finest("ProvLogin", "NEW_ACCOUNT & PROV unregistered.");
    }

    /**
     * Validate the entered fields, build the login bundle and submit it.
     */
    protected void submit() {
        String userName;
        String password;
        String email;
        String connectorName;
        // Next is disabled before validation, and the early returns below call stopProgress but do
        // not re-enable it; only onResume does.
        nextButton.setEnabled(false);

        String emailCheck;
        try {
            // getRequiredText returns empty for an absent view but throws for a shown empty one,
            // so any visible required field left blank ends in the fill-all-values toast.
            userName = hasUserNameField ? getRequiredText(userNameField).trim() : "";
            password = getRequiredText(passwordField);
            email = emailPrefilled ? getRequiredText(emailField).trim().toLowerCase() : "";
            connectorName = connectorVisible ? getRequiredText(connectorField) : "";

        } catch (Exception e) {
            Toast.makeText(this, R.string.fill_all_values, Toast.LENGTH_LONG).show();
            stopProgress();
            return;
        }

        emailCheck = usesEmailAsUsername() ? userName.toLowerCase() : email;

        // an empty value skips the email check.
        if (!"".equals(emailCheck) && !isValidEmail(emailCheck)) {
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_LONG).show();
            stopProgress();
            return;
        }

        // get checkbox sign-in options
        if (imSettingsHelper != null) {
            saveCheckboxState();
        }

        Bundle data = buildLoginBundle(userName, password, email, connectorName);
        performLogin(data);
        nextButton.clearFocus();
    }


    /**
     * Hands the bundle to the syncer's addAccount together with a callback bound to this activity.
     */
    private void performLogin(Bundle data) {
        accountManager.getSyncer().addAccount(data, new ConnectorDataCallback(this));
    }


    /**
     * Kept in loginOptions until account creation succeeds. handleProvisioningMessage applies them only when
     * the bundle is non-empty, that is, only after this ran.
     */
    private void saveCheckboxState() {
        boolean keepCreds = imSettingsHelper.isSavePasswordChecked();
        boolean keepLogin = imSettingsHelper.isAutoSigninChecked();
        boolean invisibleLogin = imSettingsHelper.isInvisibleChecked();
        loginOptions.putBoolean("checkbox_save_password", keepCreds);
        loginOptions.putBoolean("checkbox_auto_sign_in", keepLogin);
        loginOptions.putBoolean("checkbox_invisible_sign_in", invisibleLogin);
    }

    /**
     * build login bundle with credentials.
     */
    protected Bundle buildLoginBundle(
            String userName,
            String password,
            String email,
            String connectorName) {

        Bundle data = new Bundle();
        // Empty values are left out rather than sent as empty strings; the password is always put,
        // even when empty.
        if (userName.length() != 0) {
            data.putString("username", userName);
        }
        if (email.length() != 0) {
            data.putString(msnMode ? "username" : "email", email);
        }

        if (connectorName.length() != 0) {
            data.putString("connector", connectorName);
        }


        data.putString("password", password);

        if (owaMode || easMode) {
            data.putString("url", serverUrl);
        }

        // Only layouts with a spinner under this id add the selected service name and its
        // position.
        Spinner spin = (Spinner) findViewById(R.id.icon);
        if (spin != null) {
            data.putString("server", (String) (spin.getSelectedItem()));
            data.putInt("server_pos", spin.getSelectedItemPosition());
        }

        // append connector
        data.putString("_connector", connector.getName());

        // isp type
        data.putInt("isp_type", connector.getType());

        // account type
        if (!provisioningState.isIm()) {
            // The same connector name is used after success to register the account with
            // AccountHelper.
            String accountType = AppUtility.getConnectorName(connector);
            if (!TextUtils.isEmpty(accountType)) {
                data.putString("am_type", accountType);
            }
        }

        // whether to ignore a non validated SSL cert
        data.putBoolean("ignore_cert", ignoreCert);

        // account scope
        data.putInt("account_scope", connector.getPort());

        return data;
    }

    /*
     * Handle the results of the account creation.
     */
    @Override
    protected void handleProvisioningMessage(Message msg) {
        Z7Logger.finest("ProvLogin", "handler:" + msg);
        // A result of 4 means success; any other result is a failure whose id selects the
        // reaction.
        int result = msg.getData().getInt("result");
        if (result != 4) {

            int id = msg.getData().getInt("id");
            Z7Logger.finest("ProvLogin", "Failed status id :" + id);
            // For id 6, unless the activity is finishing, progress stops and a dialog shows the
            // sign_in_allow_self_signed_cert message with accept and no buttons.
            if (id == 6 && !isFinishing()) {
                stopProgress();
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
                    setMessage(R.string.sign_in_allow_self_signed_cert).
                    setNegativeButton(R.string.button_no, new ProvLoginNoOpListener(this)).
                    setPositiveButton(R.string.button_accept, new ProvLoginConfirmListener(this)).create().show();
                stopProgress();
            } else if (id == 4) {
                // For id 4, ProvOther receives all original extras plus the typed credentials, the
                // ISP type and otherName, and its result comes back under request code 102.
                Intent intent = new Intent(this, ProvOther.class);
                intent.putExtras(getIntent());
                intent.putExtra("isp_type", connector.getType());
                intent.putExtra("username", userNameField.getText().toString().trim());
                intent.putExtra("password", passwordField.getText().toString());
                intent.putExtra("email", emailField.getText().toString().trim());
                intent.putExtra("_connector", provisioningState.otherName);
                startActivityForResult(intent, 102);
                stopProgress();
            } else {
                // Other ids are only logged: progress is not stopped, and Next stays disabled
                // until the next resume.
                Z7Logger.severe("ProvLogin", "error id not yet handled. " + id);
            }
        } else {
            // Only message 98 that reaches the activity currently recorded in provisioningState
            // goes on; other success messages are ignored.
            if (msg.what == 98 && provisioningState.activity == this) {
                // The new account id arrives in arg2.
                int accountId = msg.arg2;

                Z7Logger.finest("ProvLogin", "New account added, accountId=" + accountId);
                String accountName = null;

                if (!provisioningState.isIm()) {
                    // Add account to the account manager.
                    accountName = msg.getData().getString("email");
                    String accountType = AppUtility.getConnectorName(connector);

                    Z7Logger.fine("ProvLogin", "Account name = " + accountName +
                                  " and type = " + accountType);

                    // Registration needs both the email from the reply and the connector type. A
                    // successful addAccount2 also sets those credentials on the session for this
                    // account id.
                    if (!TextUtils.isEmpty(accountName)
                        && !TextUtils.isEmpty(accountType)) {
                        Context context = this;
                        if (AccountHelper.getInstance(context).addAccount2(accountName, accountType, accountId)) {
                            Z7Logger.fine("ProvLogin", "Added account [ + " + accountName + "|" + accountType + "] to account manager");
                            ClientApplication app = (ClientApplication) getApplication();
                            app.createImSession(context).
                            getSession(accountId).setCredentials(accountName, accountType);
                        }
                    }
                }   
                
                String nickname = msg.getData().getString("nickname");

                // ProvPost receives all original extras plus the account id, the nickname, and an
                // IM flag that is true when the connector port is 5.
                Intent intent = new Intent(getApplicationContext(), ProvPost.class);
                intent.putExtras(getIntent());
                intent.putExtra("account_id", accountId);
                intent.putExtra("msn", getIntent().getBooleanExtra("msn", false));
                intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
                intent.putExtra("nickname", nickname);
                intent.putExtra("is_im", connector.getPort() == 5);
                intent.putExtra("_connector", provisioningState.otherName);

                startActivityForResult(intent, 102);
                stopProgress();
                //We send the login attributes here
                if (loginOptions.size() != 0) {
                    // The flags are applied after ProvPost has started, using the checkbox values
                    // captured when submit ran.
                    accountManager.getAccount(accountId).
                    setFlags(loginOptions.getBoolean("checkbox_auto_sign_in"),
                        loginOptions.getBoolean("checkbox_save_password"),
                        loginOptions.getBoolean("checkbox_invisible_sign_in"));
                }
            }
        }
    }

    private static final String getRequiredText(EditText widget) throws Exception {
        // A null widget or null text counts as not shown and yields an empty string.
        if (widget == null || widget.getText() == null) {
            Z7Logger.finest("ProvLogin", "field " + widget + " not shown");
            return "";
        }
        String text = widget.getText().toString();
        // Only zero length fails. Whitespace-only text passes here and becomes empty when callers
        // trim it.
        if (text.length() == 0) {
            Z7Logger.warning("ProvLogin", "Failed validation for " + widget);
            throw new Exception("failed validation. This is recoverable");
        }
        return text;
    }

    private static final boolean isValidEmail(String target) {
        // Returns false for null without calling AppUtility.
        return target != null && AppUtility.isValidEmail(target);
    }

    /** Helper method to check whether the current provider uses email as the username **/
    private boolean usesEmailAsUsername() {

        // An empty provider name never counts, even in msnMode, because this check comes first.
        if (TextUtils.isEmpty(providerName))
            return false;

        /** Check the current providers against a list of providers that use emails as usernames **/
        return (providerName.equals("yahoo")
             || providerName.equals("gmail")
             || msnMode || getResources().getInteger(R.integer.microsoft_customization) == 1);
    }

    /**
     * @see com.pelvitec.Z7.app.provisioning.ProvActivity#handleSubscriptionMessage(android.os.Message)
     * @return true if the subscription error was handled, false otherwise.
     */
    @Override
    protected boolean handleSubscriptionMessage(Message msg) {

       boolean refresh;

        // The action key is matched against the hashCode values of ErrorCode constants.
        int errorActionKey = msg.getData().getInt("action");
        boolean hasSubscription = SubscriptionStatus.hasSubscription(this);

        Z7Logger.fine("ProvLogin", "Subscription error (" + errorActionKey + "):" + hasSubscription);

        // With a subscription, three known errors get a dialog here and any other key is reported
        // as unhandled; without a subscription, SubscriptionStatus.handleError decides.
        if (hasSubscription) {
            if (errorActionKey == ErrorCode.TRIALS_NOT_ACCEPTED.hashCode()) {
                showSubscriptionDialog(R.string.trials_not_accepted_title, R.string.trials_not_accepted_text,
                        R.string.button_subscribe_now);
                refresh = true;
            } else if (errorActionKey == ErrorCode.SUBSCRIPTION_LIMIT_EXCEEDED.hashCode()) {
                showSubscriptionDialog(R.string.subscription_limit_exceeded_title,
                        R.string.subscription_limit_exceeded_text, R.string.button_subscribe_now);
                refresh = true;
            } else if (errorActionKey == ErrorCode.SUBSCRIPTION_EXPIRED.hashCode()) {
                showSubscriptionDialog(R.string.subscription_expired_title,
                        R.string.subscription_expired_warning_text, R.string.button_renew_now);
                refresh = true;
            } else {
                refresh = false;
            }

        } else {
            refresh = SubscriptionStatus.handleError(errorActionKey, this, false);
        }

        // Handled errors also stop progress; unhandled ones return false and leave the progress
        // state to the caller.
        if (refresh) {
            stopProgress();
            return true;
        } else {
            return false;
        }
    }

    private void showSubscriptionDialog(int title, int message, int actionName) {
        // No dialog is built once the activity is finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(actionName, new SubscriptionRenewalClickListener(this))
                    .setNegativeButton(R.string.button_cancel, new CancelDialogListener(this))
                    .setOnCancelListener(new ProvLoginCancelListener(this)).create().show();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        Z7Logger.fine("ProvLogin", "Received activity result req:" + reqCode + " res:" + resultCode + " data:" + data);
        // Request 204 closes this screen; every other request code, including the 102 used for
        // ProvOther and ProvPost, goes to the parent class.
        switch (reqCode) {
        case 204:
            finish();
            break;
        default:
            super.onActivityResult(reqCode, resultCode, data);
            break;
        }
    }
}
