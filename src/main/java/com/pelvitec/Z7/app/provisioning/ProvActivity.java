/*
 * Base class for provisioning screens. It binds each screen to a shared ProvisioningState and
 * fills a custom title bar. It also provides a reusable error dialog (id 9) and a progress spinner
 * dialog (id 38), and worker threads can ask for either through runOnUiThread. While registered,
 * callbacks 98, 99 and provisioning-failed go to handler, and subclasses react to messages by
 * overriding handleProvisioningMessage. When a child started with request 102 or 103 returns
 * RESULT_OK, this screen passes the result on and finishes too.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public abstract class ProvActivity extends Z7AppBaseActivity {

    protected String errorMessage;

    /**
     * Created when the activity is constructed, so it exists before onCreate and
     * registerCallbacks. Subclasses also use its looper to receive service callbacks.
     */
    public Handler handler = new ProvActivityHandler(this);

    /**
     * After onCreate this field is never null, because a missing state is replaced by a freshly
     * created one.
     */
    public ProvisioningState provisioningState;

    private ProvWaitDialog progressDialog;
    Runnable progressTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
        setContentView( R.layout.prov_title );
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title );
        
        Intent intent = getIntent();
        // Screens share one state through ProvisioningState.get, keyed by the integer prov_id
        // extra. Without that extra the state stays null at this point.
        if (intent.hasExtra( "prov_id" )) {
            int provId = intent.getIntExtra( "prov_id", 0 );
            provisioningState = ProvisioningState.get(provId);
        }
        // A fresh state is assigned before finish, so subclass onCreate code that reads
        // provisioningState after super.onCreate still sees a non-null object.
        if (provisioningState == null) {
            Z7Logger.severe("ProvActivity", "Provisioning state object missing, finishing");
            provisioningState = ProvisioningState.create();
            finish();
        }
        else {
            // The title is taken in this order: a title already in the state, then the _connector
            // extra, then the product name resource.
            if(TextUtils.isEmpty(provisioningState.titleName)) {
                provisioningState.titleName = intent.getStringExtra( "_connector" );
                if(TextUtils.isEmpty(provisioningState.titleName)) {
                    provisioningState.titleName = getResources().getString( R.string.general_product_name );
                    Z7Logger.info("ProvActivity", "mTitleName is null, use the default:" + provisioningState.titleName);
                }
            }
            
            if (provisioningState.isIm()) {
                updateTitleBar(provisioningState.titleName, stringResources.getProviderIcon( provisioningState.serverType ), 4);
            }
            else {
                updateTitleBar(provisioningState.titleName, stringResources.getProviderIcon( provisioningState.serverType ), 4);
            }
        }
    }

    /**
     * A chance for activities to override the message handling behavior
     *
     * @param msg message to handle
     */
    protected void handleProvisioningMessage(Message msg) {
        // nop
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Z7Logger.info("ProvActivity", "onActivityResult req=" + requestCode + " res=" + resultCode);
        switch (requestCode) {
            case 102:
            case 103:
                // Only success is passed on: the child's result code and data become this screen's
                // result and it finishes. Any other result code leaves this screen showing.
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, intent);
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;

        }
    }

    private void runProgressTask() {
        if (progressTask != null) {
            ProvActivity.this.runOnUiThread( new Runnable() {
                public void run() {
                    progressTask.run();
                };
            } );
        }
    }

    /**
     * Each registration here is undone by unregisterCallbacks with the same id and handler, so the
     * two lists must change together.
     */
    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();
        callbackRegistry.registerCallback( 98, handler);
        callbackRegistry.registerCallback( 99, handler);
        callbackRegistry.registerCallback( CallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getId(), handler);
    }

    @Override
    protected void unregisterCallbacks() {
        super.unregisterCallbacks();
        callbackRegistry.unregisterCallback( 98, handler);
        callbackRegistry.unregisterCallback( 99, handler);
        callbackRegistry.unregisterCallback( CallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getId(), handler);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // error dialog
            case 9:
                // The message given here is used only when the dialog is first built. Later
                // showings get the current message from onPrepareDialog.
                return new AlertDialog.Builder( this ).setIcon( android.R.drawable.ic_dialog_alert ).setTitle( R.string.general_error_text )
                        .setMessage( getErrorMessage() ).setPositiveButton( R.string.button_ok, new ActivityCloseListener(this))
                        .setOnCancelListener( new ActivityCancelListener(this) ).create();

            // progress dialog
            case 38:
                // The instance is kept so startProgress and stopProgress can check isShowing.
                // Cancelling the spinner is handled by ActivityCancelHandler.
                progressDialog = new ProvWaitDialog( this, null );
                progressDialog.setSpinnerVisible(true);
                progressDialog.setOnCancelListener( new ActivityCancelHandler(this) );
                return progressDialog;

            default:
                return super.onCreateDialog( id );

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // showDialog reuses the dialog already built for id 9, so the message must be set
            // again each time or the first error text would keep showing.
            case 9:
                ((AlertDialog) dialog).setMessage( getErrorMessage() );
                break;

            default:
                super.onPrepareDialog( id, dialog );
                break;
        }
    }

    /**
     * Shows an error dialog
     * 
     * @param errorCode code returned by account manager
     * @param errorMessage A message that is shown to the user
     */
    void showError(final int errorCode, String errorMessage) {
        // The message is stored before the dialog is posted because the dialog reads it back
        // through getErrorMessage on the UI thread. Posting through runOnUiThread lets a callback
        // thread call this method. Once the activity is finishing, nothing is shown or logged.
        this.errorMessage = errorMessage;
        if (!isFinishing()) {
            this.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                  //: the dialog message is taken from getErrorMessage()
                  showDialog( 9 );
    
                }
    
            } );
    
            Z7Logger.fine("ProvActivity", "Provisioning error: " + Integer.toString( errorCode ));
        }
    }

    @Override
    protected void startErrorActivity(Bundle data) {
        super.startErrorActivity(data);
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Lets a string resource choose the next activity: the resource holds a fully qualified class
     * name, which is loaded with Class.forName. An empty resource, or a name that cannot be
     * loaded, returns def unchanged; for example, an empty string returns def without any lookup.
     */
    public Class resolveNextActivity(int stringResourcePath, Class def) {
        Resources resources = getResources();
        String className = resources.getString( stringResourcePath );

        if (className != null && className.length() > 0) {
            try {
                def = Class.forName( className );
            }
            catch (ClassNotFoundException e) {
                Z7Logger.warning("ProvActivity", "Next activity class (" + className + ") defined, but not found -> using default");
            }
            catch (ClassCastException e) {
                Z7Logger.warning("ProvActivity", "Next activity class (" + className + ") defined, but does not extend Activity -> using default");
            }
        }
        return def;
    }

    protected void stopProgress() {
        Log.v("ProvActivity:" + getClass().getSimpleName(),"stopProvProgress");
        // The task is dropped even when no dialog is showing. Any exception from dismissDialog is
        // swallowed, so this method does not throw.
        progressTask = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                dismissDialog( 38 );
            }catch (Exception e) {}
        }
    }

    public void startProgress(Runnable task) {
        if (Z7Logger.isLoggable(Level.FINEST)) { // to avoid unnecessary getSimpleName call
            Z7Logger.log(Level.FINEST,"ProvActivity:" + getClass().getSimpleName(),"startProvProgress");
        }
        // Calling this again while the spinner is up only replaces the task. The show is posted to
        // the UI thread, so a worker thread may call this method.
        progressTask = task;
        if (progressDialog == null || !progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showDialog( 38 );
                };
            });
        }
    }

    @Override
    protected void acknowledgeDevicePolicies() {
        // The spinner is shown, with no task, before the base class handles the policies, so the
        // screen shows progress while that work runs.
        startProgress((Runnable) null);
        super.acknowledgeDevicePolicies();
    }
}
