/*
 * Base activity that wires each screen to the client application's session, service client and
 * string resources, and feeds app lock usage tracking from lifecycle and input events. Service
 * callbacks for device admin, device password and code 93, plus an account listener, are
 * registered in onStart and dropped in onStop, so they are live only while the screen is visible.
 * handleMessage shows subscription and billing events through one shared static dialog and sends
 * every other message to ErrorActivity. Activity results for the device request codes either send
 * the user home or acknowledge or reject device policies.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.lang.ref.SoftReference;

@SuppressWarnings("deprecation")
public class Z7AppBaseActivity extends Activity implements DialogInterface.OnClickListener
{

    private static SoftReference cachedInstance = null;
    /**
     * Guards the lazy creation of dialogHelper, which all instances share.
     */
    private static final Object instanceLock = new Object();
    /**
     * Static, so a single handler serves every activity of this class; it is created on first use
     * by getDialogHelper.
     */
    private static DedupHandler dialogHelper = null;
    /**
     * Account whose engine handles the device admin and password requests. It is set by
     * requestDeviceAdmin and requestDevicePassword and read again in onActivityResult and
     * acknowledgeDevicePolicies, so it must still name the same account when the result arrives.
     */
    protected int accountId;
    /**
     * When true, registerCallbacks skips callback 93. The flag is read at each onStart, so a
     * change takes effect on the next start.
     */
    protected boolean passwordCheckRequired;
    public ConnectionManager accountManager;
    public ClientApplication clientApp;
    public ServiceClient callbackRegistry;
    public ResourceHelper stringResources;
    /**
     * Created with the instance, before onCreate, and registered for every service callback type
     * in registerCallbacks.
     */
    public Handler messageHandler = new MessageHandler(this);
    private AccountRemovedCallback connectionListener;
    /**
     * Gates all app lock bookkeeping in pause, resume and input handling, and is passed on to
     * ErrorActivity.
     */
    protected boolean appLockEnabled = false;
    /**
     * Static, so one subscription or billing dialog is shared across activities. While it is
     * non-null, no new expired or billing dialog is built, and onCreateDialog returns it for ids
     * 35 and 37.
     */
    protected static AlertDialog subscriptionDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Z7Logger.finest(getLogTag(), "onCreate");
        super.onCreate(savedInstanceState);
        clientApp = (ClientApplication) getApplication();
        // These fields must be set here, before onStart, because registerCallbacks uses
        // callbackRegistry, accountManager and connectionListener.
        accountManager = clientApp.createImSession(this);
        callbackRegistry = clientApp.getServiceClient();
        stringResources = new ResourceHelper(getApplicationContext()
                .getResources());
        connectionListener = new AccountRemovedCallback(this, messageHandler);
    }

    @Override
    protected void onPause() {
        Z7Logger.finest(getLogTag(), "onPause");
        super.onPause();
        // App lock bookkeeping runs only when appLockEnabled is set; checkLockOnResume in onResume
        // is its counterpart.
        if (appLockEnabled) {
            AppLock.recordUsageOnPause(this);
        }
    }

    @Override
    protected void onResume() {
        Z7Logger.finest(getLogTag(), "onResume");
        super.onResume();
        if (appLockEnabled) {
            AppLock.checkLockOnResume(this);
        }
    }

    @Override
    protected void onRestart() {
        Z7Logger.finest(getLogTag(), "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Z7Logger.finest(getLogTag(), "onStop");
        super.onStop();
        // Pairs with registerCallbacks in onStart so messageHandler is not left registered after
        // the screen is hidden.
        unregisterCallbacks();
    }

    /*
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Z7Logger.finest(getLogTag(), "onStart");
        super.onStart();
        registerCallbacks();
    }

    /**
     * Registers the same messageHandler for each callback type; unregisterCallbacks undoes these
     * calls and must be kept in step with them.
     */
    protected void registerCallbacks() {
        // Register the device admin callback
        callbackRegistry.registerCallback(
                CallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getValue(),
                messageHandler);

        // Register the device password callback
        callbackRegistry.registerCallback(
                CallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getValue(),
                messageHandler);

        // Callback 93 is only registered when no password check is pending
        if (!this.passwordCheckRequired) {
            callbackRegistry.registerCallback(93, messageHandler);
        }

        // Register the account event callback
        accountManager.getEventCenter().registerCallback(connectionListener);
    }

    protected void unregisterCallbacks() {
        // Callback 93 is unregistered even when registerCallbacks skipped it because
        // passwordCheckRequired was set.
        callbackRegistry.unregisterCallback(93, messageHandler);

        // Unregister the device admin callback
        callbackRegistry.unregisterCallback(
                CallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getValue(),
                messageHandler);

        // Unregister the device password callback
        callbackRegistry.unregisterCallback(
                CallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getValue(),
                messageHandler);

        // Unregister the account event callback
        accountManager.getEventCenter().unregisterCallback(connectionListener);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key presses, touches and trackball events all count as app lock usage; the event still
        // goes to the superclass unchanged.
        if (appLockEnabled) {
            AppLock.recordUsage(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (appLockEnabled) {
            AppLock.recordUsage(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        if (appLockEnabled) {
            AppLock.recordUsage(this);
        }
        return super.onTrackballEvent(event);
    }

    /**
     * Stores accountId first so onActivityResult reaches the same engine. The request is sent as a
     * getAttachment call on that engine, naming the wanted intent and the policy explanation in
     * the bundle, and the reply goes to DeviceAdminIntentCallback.
     */
    protected void requestDeviceAdmin(int accountId) {
        this.accountId = accountId;
        Bundle bundle = new Bundle();
        bundle.putString("extra_requested_intent",
                "requset_device_admin_intent");
        bundle.putString("extra_security_policy_explanation_message",
                getString(R.string.device_security_policies_explanation));
        accountManager.getEngine(this.accountId).getAttachment(
                new DeviceAdminIntentCallback(this), bundle);
    }

    /**
     * Same flow as requestDeviceAdmin, but the bundle also carries the account id and the reply
     * goes to DevicePasswordIntentCallback.
     */
    protected void requestDevicePassword(int accountId) {
        this.accountId = accountId;
        Bundle bundle = new Bundle();
        bundle.putString("extra_requested_intent",
                "requset_device_password_intent");
        bundle.putInt("extra_account_id", this.accountId);
        accountManager.getEngine(this.accountId).getAttachment(
                new DevicePasswordIntentCallback(this), bundle);
    }

    /**
     * Any message that is not a subscription or billing event opens ErrorActivity with the
     * message's data bundle.
     */
    public void handleMessage(Message msg) {
        if (!handleSubscriptionMessage(msg)) {
            // start error activity with message code.
            startErrorActivity(msg.getData());
        }
    }

    protected void startErrorActivity(Bundle data) {
        Intent intent = new Intent(this, ErrorActivity.class);
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra("EXTRA_IS_APP_LOCKABLE", appLockEnabled);
        // NO_HISTORY keeps the error screen off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Compares the "action" int with the hashCode of ErrorCode values, so the sender must put that
     * hash there. Returns false only for other actions; true means the message is consumed even
     * when no dialog is shown.
     */
    protected boolean handleSubscriptionMessage(Message msg) {
        int action = msg.getData().getInt("action");
        boolean handled = true;
        if (ErrorCode.SUBSCRIPTION_EXPIRED.hashCode() == action) {
            boolean localExpiration = SubscriptionStatus.isExpiredLocally(this);
            Z7Logger.fine("Z7AppBaseActivity", "Subscription expired. Local="
                    + localExpiration);
            // Every account is signed out on expiry before any dialog choice, even when
            // isMmsRunning is true and nothing is shown.
            this.clientApp.signOutAllAccounts(this);
            boolean mmsRunning = SubscriptionStatus.isMmsRunning(this);
            if (!mmsRunning) {
                if (localExpiration) {
                    showDialog(12);
                } else {
                	if (subscriptionDialog == null) {
                		// Expired on the server: the shared dialog is created only once
						subscriptionDialog = (AlertDialog) SubscriptionStatus.createExpiredDialog(
								action, this, false);
						// onCreateDialog serves id 35 from subscriptionDialog, so the field is set
						// before showDialog.
						showDialog(35);
					}
                }
            }
        } else if (ErrorCode.BILLING_ERROR.hashCode() == action
                || ErrorCode.BILLING_NOTICE.hashCode() == action) {
        	// A second billing message while the shared dialog exists is dropped. For example, a
        	// notice followed by an error shows only the notice.
        	if (subscriptionDialog == null) {
        		subscriptionDialog = SubscriptionStatus.createBillingDialog(this, msg.getData().getString("message")); 
        		showDialog(37);
			}
        } else {
            handled = false;
        }
        return handled;
    }

    protected void onAccountRemoved(int accountIdInt) {
        Z7Logger.info("Z7AppBaseActivity", "Account with ID " + accountIdInt
                + " removed.");
    }

    /**
     * Default listener for dialogs 29, 30 and 31, which pass this activity in; any button simply
     * closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 12 and 29 to 31 build a new dialog, while 35 and 37 return the shared
        // subscriptionDialog. When subscriptionDialog is null, 35 and 37 fall through to the
        // superclass. Managed dialogs are created once per id and activity, so later showDialog
        // calls reuse the first result.
        switch (id) {
        case 12:
            return SubscriptionStatus.createSubscriptionDialog(this, false);
        case 29:
            return AppUtility.simpleAlertDialog(this, stringResources
                    .lookupString("msn_credentials_page_save_password_alert_title"),
                    stringResources
                            .lookupString("msn_credentials_page_save_password_alert_text"),
                    this);
        case 30:
            return AppUtility.simpleAlertDialog(this, stringResources
                    .lookupString("msn_credentials_page_autosignin_alert_title"),
                    stringResources
                            .lookupString("msn_credentials_page_autosignin_alert_text"),
                    this);
        case 31:
            return AppUtility.simpleAlertDialog(
                    this,
                    stringResources
                            .lookupString(("msn_credentials_page_autosignin_alert_title")),
                    stringResources
                            .lookupString("msn_credentials_page_autosignin_alert_text")
                            + "\n\n"
                            + stringResources
                            .lookupString(("msn_credentials_page_save_password_alert_text")),
                    this);
        case 35:
        	if (subscriptionDialog != null) {
        		// Only the expired dialog gets a dismiss listener; the billing dialog under id 37
        		// is returned as created.
        		subscriptionDialog.setOnDismissListener(new DialogDismissListener(this));
        		return subscriptionDialog;
			}
        	break;
        case 37:  
        	if (subscriptionDialog != null) {
        		return subscriptionDialog;
			}
        	break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * A null or empty title falls back to the product name. Each view is looked up by id and
     * skipped when the layout lacks it, so layouts without a title bar are left as they are.
     */
    public void updateTitleBar(final String title, Integer img,
            final int titleBarTempOption) {
        String text = title;
        if (TextUtils.isEmpty(text)) {
            text = getResources().getString(R.string.general_product_name);
        }
        TextView tv = (TextView) findViewById(R.id.left_text);
        if (tv != null) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.ratingbar);
            if (v != null) {
                // INVISIBLE hides the rating bar but keeps its space, and this happens whenever
                // the title text is set.
                v.setVisibility(View.INVISIBLE);
            }
        }
        ImageView iv = (ImageView) findViewById(R.id.left_icon);
        if (iv != null) {
            if (img != null) {
                iv.setImageResource(img);
                iv.setVisibility(View.VISIBLE);
            } else {
                // GONE frees the icon's space when no image is given.
                iv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        Z7Logger.fine(getLogTag(), "Received activity result req:"
                + requestCode + " res:" + resultCode + " data:" + intent);

        // 24051 and 24052 share handling: OK does nothing, cancel goes to the home screen and
        // finishes, and any other result code is ignored.
        switch (requestCode) {
        case 24051: // fall through
        case 24052:
            if (resultCode == Activity.RESULT_OK) {
                // done here
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // move to home
                Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish(); // finish this activity to start over
            }
            break;
        case 30419: // fall through
        case 30420:
            // For 30419 and 30420, any result other than OK, including a custom code, counts as
            // rejecting the policies.
            if (resultCode == Activity.RESULT_OK) {
                Z7Logger.info("Z7AppBaseActivity",
                        "user accepted device policies, acknowledging service...");
                acknowledgeDevicePolicies();
            } else {
                Z7Logger.info("Z7AppBaseActivity",
                        "user rejected device policies, removing account...");
                // Uses the engine of accountId, which the matching request set earlier.
                accountManager.getEngine(this.accountId).syncFolders();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
        }
    }

    protected void acknowledgeDevicePolicies() {
        // Overridable hook for policy acceptance; the base version calls refreshFolders on the
        // engine of the last requested account.
        accountManager.getEngine(this.accountId).refreshFolders();
    }

    @Override
    protected void onDestroy() {
        Z7Logger.finest(getLogTag(), "onDestroy");
        super.onDestroy();
    }

    /**
     * The lock makes concurrent first calls create only one handler, built on the application's UI
     * looper.
     */
    protected DedupHandler getDialogHelper() {
        synchronized (instanceLock) {
            if (dialogHelper == null) {
                dialogHelper = new DedupHandler(clientApp.getUiLooper());
            }
        }
        return dialogHelper;
    }

    protected String getLogTag() {
        // For example, a subclass named InboxActivity logs under
        // "Z7AppBaseActivity:InboxActivity".
        return "Z7AppBaseActivity" + ":" + this.getClass().getSimpleName();
    }
}
