/*
 * Shows one mail attachment's details and download progress, starts its download when the file on
 * storage is missing or incomplete, and opens it in a viewer once it is complete. onCreate finds
 * the attachment row from intent extras and ends at once for attachments marked not downloadable.
 * saveAttachment then either downloads straight to the default folder or asks FileBrowserActivity
 * for a target, whose answer comes back through onActivityResult. updateView redraws from the
 * shared managed cursor, switching between a download layout and a rename/overwrite prompt driven
 * by the renaming flag, onClick and onTextChanged. Progress callbacks are registered with the
 * application only between onResume and onPause.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.common.StorageUtils;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.io.File;

public class AttachmentDetailsActivity extends Z7AppBaseActivity
        implements TextWatcher, View.OnClickListener {

    private static final String LOG_TAG = "AttachmentDetailsActivity";

    private int attachmentId;
    int messageId;
    int attachmentPos;
    /**
     * Name the attachment is saved under; set by saveAttachment or the file browser result, and
     * filled from the row's file_name by either layout while still null.
     */
    private String fileName;
    private String fileLocation;

    /**
     * Account owning the message; taken from the account_id extra or, when that is negative,
     * looked up from the email row in onCreate.
     */
    private int accountId;
    
    /**
     * Managed query over the attachment row; every reader calls moveToFirst before reading because
     * the cursor is requeried in onResume.
     */
    Cursor cursor;
    
    /**
     * True while an existing file blocks the default save path, which makes updateView show the
     * rename/overwrite prompt instead of the download layout.
     */
    private boolean renaming;

    /**
     * Registered with the application's listener list in onResume and removed in onPause.
     */
    protected AttachmentProgressCallback attachmentWatcher;

    public static final String[] PROJECTION;
    static {
    	// Column order must match the PROJECTION_*_INDEX constants declared further down; for
    	// example status in slot 6 is read with PROJECTION_STATUS_INDEX = 6.
    	PROJECTION = new String[12];
        PROJECTION[0] = "_id";
        PROJECTION[1] = "file_name";
        PROJECTION[2] = "size";
        PROJECTION[3] = "est_size";
        PROJECTION[4] = "uri";
        PROJECTION[5] = "mime_type";
        PROJECTION[6] = "status";
        PROJECTION[7] = "email_id";
        PROJECTION[8] = "pos";
        PROJECTION[9] = "offset";
        PROJECTION[10] = "can_download";
        PROJECTION[11] = "display_name";
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Z7Logger.fine(LOG_TAG, "onCreate() enter");        
        appLockEnabled = true;
        
        Intent intent = getIntent();
        Z7Logger.fine(LOG_TAG, " intent: " + intent);   
        
        final String selection;
        
        // An explicit attachment id takes precedence; otherwise message id and position together
        // pick the row, e.g. message_id 42 and attachment_pos 1 give the selection email_id=42 AND
        // pos=1.
        if (intent.hasExtra("attachment_id")) {
        	attachmentId = intent.getIntExtra("attachment_id", -1);
        	selection = "_id=" + attachmentId;
        	
        	Z7Logger.fine(LOG_TAG, "using aID: " + attachmentId);
        } else if (intent.hasExtra("message_id") &&
        		intent.hasExtra("attachment_pos")) {
        	attachmentPos = intent.getIntExtra("attachment_pos", -1);
        	messageId = intent.getIntExtra("message_id", -1);
        	selection = "email_id=" + messageId +
        						" AND pos=" + attachmentPos;
        	
        	Z7Logger.fine(LOG_TAG, "using mID/pos: " + messageId + "/" + attachmentPos);
        } else {
        	// Without either identifier there is no row to query, so creation fails outright.
        	throw new RuntimeException("Missing attachment identification info");
        }

        // messageHandler is inherited; it is only created here when none exists yet.
        if (messageHandler == null) {
        	messageHandler = new Handler();
        }

        Z7Logger.fine(LOG_TAG, " selection: " + selection);
        
        // managedQuery ties the cursor's lifecycle to this activity, so it is not closed here;
        // ordering by pos makes the first row the lowest position when several match.
        cursor = managedQuery(Attachments.attachmentsUri,
        		PROJECTION,
        		selection,
        		null, "pos ASC");

        Z7Logger.fine(LOG_TAG, "Cursor count: " + (cursor == null ? null : cursor.getCount()));
        if (cursor != null && cursor.moveToFirst()) {
        	// When no account id is passed in, look it up from the message
        	accountId = getIntent().getIntExtra("account_id", -1);
			// A negative id means no account_id extra was passed; the owning email's account_id is
			// read instead, and accountId stays -1 if that email is not found.
			if (accountId < 0) {
				Cursor emailCursor = getContentResolver().query(
						Emails.emailsUri,
						new String[] { "account_id", "folder_id" }, "_id="
								+ cursor.getInt(PROJECTION_EMAIL_ID_INDEX), null, "delivery_time DESC");

				// This cursor is not managed by the activity, so it is closed in finally.
				try {
					if (emailCursor != null && emailCursor.moveToFirst()) {
						accountId = emailCursor.getInt(0);
					}
				} finally {
					if (emailCursor != null) {
						emailCursor.close();
					}
				}
			}

            // Attachments flagged as not downloadable end the activity with a toast, using the
            // too-large message when the size exceeds the account's max attachment size
            // preference.
            boolean canDownload = cursor.getInt(PROJECTION_CAN_DOWNLOAD_INDEX) != 0;
            if (!canDownload) {
                String toastText = getResources().getString(R.string.error_attachment_cannot_downloaded);
                // Get max allowed size
                Z7Preferences attachmentPreferences = PreferencesProvider.forAccount(this, accountId);
                String maxFileSizesStr = attachmentPreferences.getString("hidden_pref_max_attachment_size", "0");
                // A non-numeric preference value makes parseInt throw NumberFormatException here.
                int maxFileSize = Integer.parseInt(maxFileSizesStr);
                long size = cursor.getLong(PROJECTION_SIZE_INDEX);
                // Example: size 0 and est_size 3,000,000 against a max of 2,000,000 selects the
                // too-large message.
                if (size <= 0) {
                	// size is not known, fall back to the estimated size
                	size = cursor.getLong(PROJECTION_EST_SIZE_INDEX);
                }
                Z7Logger.fine(LOG_TAG, "Attachment cannot be downloaded, size=" + size + ", maxSize=" + maxFileSize);
                if (size > maxFileSize) {
                    toastText = getResources().getString(R.string.error_attachment_download_failed_too_large);
                    // Strips the placeholder and its following space, so the message is shown
                    // without a size value.
                    toastText = toastText.replace("{0} ", "");
                }
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        	
            // Ids are read back from the row so later engine calls use the same values whichever
            // extras identified it; a null pos counts as position 0.
            attachmentId = cursor.getInt(PROJECTION_ID_INDEX);
            messageId = cursor.getInt(PROJECTION_EMAIL_ID_INDEX);
            attachmentPos = cursor.isNull(PROJECTION_POS_INDEX) ? 0 : cursor.getInt(PROJECTION_POS_INDEX);

            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
    		setContentView(R.layout.attachment_details);
    		
    		attachmentWatcher = new AttachmentProgressCallback(this, new Handler());

            EditText fileText = (EditText) findViewById(R.id.newName);
            // The rename/overwrite buttons follow the text field's contents through onTextChanged.
            fileText.addTextChangedListener(this);

            // More than one matching row is only logged; the first row is used.
            if (cursor.getCount() != 1){
                Z7Logger.warning(LOG_TAG, "Cursor.getCount() != 1 (" + cursor.getCount() + ")");
            }
            
            // Start in the download layout; saveAttachment may flip this to show the rename
            // prompt.
            renaming = false;
            updateView();

            // The stored uri is URL-decoded before the completeness check here, while
            // showDownloadLayout checks the raw value.
            String uriString = Uri.decode(cursor.getString(PROJECTION_URI_INDEX));    
            long fileSize = cursor.isNull(PROJECTION_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_SIZE_INDEX);
            if (fileSize <= 0) {
            	// the SIZE is not known, so let's use the estimated size. It may be a little
            	// larger or smaller than the actual size, but it's better to have some size
            	// than not having it.
            	fileSize = cursor.isNull(PROJECTION_EST_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_EST_SIZE_INDEX);
            }
            int status = cursor.isNull(PROJECTION_STATUS_INDEX) ? 0 : cursor.getInt(PROJECTION_STATUS_INDEX);
            // A download starts when the file at the stored location is missing or has the wrong
            // length, or when status is neither 5 nor 7; external storage must first be readable
            // and have room for the known or estimated size.
            if (!isFileComplete(uriString, fileSize) ||
                (status != 5 && status != 7)) {
                // Download/start download if no file at previous location
            	// or download is still in progress (otherwise, download will fail)
                
                if (!StorageUtils.isExternalStorageReadable()) {
                    Toast.makeText(this, R.string.memory_card_not_available, Toast.LENGTH_LONG).show();
                    finish();
                } else {          
                        //get cursor to get the file size
                     long size = cursor.isNull(PROJECTION_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_SIZE_INDEX);
                     if (size <= 0) {
                    	 size = cursor.isNull(PROJECTION_EST_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_EST_SIZE_INDEX);
                     }
                     if (!StorageUtils.hasSpaceFor(size)) {
                         Toast.makeText(this, R.string.not_enough_free_space_message_memory_card, Toast.LENGTH_LONG).show();
                         finish();
                     } else {
                         // Save in default location - no file rename
                         saveAttachment(cursor.getString(PROJECTION_FILE_NAME_INDEX), false);
                     }

                }

            }            

        } else {
            // No matching row leaves nothing to show.
            finish();
        }
    }
    
    @Override
	protected void onPause()
	{
    	Z7Logger.fine(LOG_TAG, "onPause");
    	
		super.onPause();		
		// Paired with the registration in onResume so no progress callbacks reach a paused
		// activity.
		clientApp.unregisterListener(attachmentWatcher);
	}
    
    @Override
	protected void onResume()
	{
    	Z7Logger.fine(LOG_TAG, "onResume");
    	
		super.onResume();
        // Refreshes the row so the view reflects progress made while paused.
        cursor.requery();
        updateView();
        
		clientApp.registerListener(attachmentWatcher);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle response from FileBrowserActivity
        if (requestCode == 1) {
            // FileBrowserActivity finished with OK
            if (resultCode == RESULT_OK) {

                // The browser returns the chosen name and folder plus the target as the intent's
                // data string, which is what startDownload downloads to.
                fileName = data.getStringExtra("filename");
                String dirPath = data.getStringExtra("path");
                String defaultPath = data.getDataString();

                startDownload(dirPath, defaultPath);
            // FileBrowserActivity finished with Cancel
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Check if user canceled browsing because of SDCard unmount, and alert user
                if (data != null && (Intent.ACTION_MEDIA_EJECT.equals(data.getAction()) ||
                        Intent.ACTION_MEDIA_REMOVED.equals(data.getAction()) ||
                        Intent.ACTION_MEDIA_SHARED.equals(data.getAction()))) {
                    Z7Logger.fine(LOG_TAG, "File browsing canceled, SDCard unmounted");
                    Toast.makeText(this, R.string.memory_card_removed, Toast.LENGTH_LONG).show();
                }
                finish();
            } else {
                Z7Logger.warning(LOG_TAG, "Unexpected onActivityResult( " + requestCode + " , " + resultCode + " , " + data + " )" );
                finish();
            }

        // Normal handling
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Chooses where the attachment is saved: with the skip-browser preference set it targets the
     * default folder under external storage directly, showing the rename prompt instead when the
     * file exists and overwriteFile is false; otherwise it launches FileBrowserActivity at that
     * folder and continues in onActivityResult. The default folder comes from the global
     * preference, falling back to a string resource when unset or empty.
     */
    private void saveAttachment(String fileName, boolean overwriteFile) {
    	Z7Preferences globalPrefs = PreferencesProvider.forGlobal(this);
        String defaultPath = globalPrefs.getString("edittext_default_path_to_save_attachments", null);
        if (defaultPath == null || defaultPath.length() == 0) {
            defaultPath = getString(R.string.prefs_email_default_path_value);
        }
        this.fileName = fileName;

        // Open Filesystem browser
        Intent intent = new Intent(this, FileBrowserActivity.class);

        intent.putExtra("filename", fileName);

        // Start on the default path if available
        Z7Logger.fine(LOG_TAG, "defaultPath=" + defaultPath + ", mFileName=" + this.fileName);
        if (defaultPath != null) {
        	boolean doNotShowBrowser = globalPrefs.getBoolean("checkbox_save_attachments_without_file_browser", false);
        	Z7Logger.fine(LOG_TAG, "doNotShowBrowser=" + doNotShowBrowser);
        	if (doNotShowBrowser) {
        		File root = Environment.getExternalStorageDirectory();
        		File defaultDir = new File(root, defaultPath);
        		// The folder is created when it is not writable; mkdirs returns false if it
        		// already exists or cannot be made.
        		if (!defaultDir.canWrite()) {
        			boolean result = defaultDir.mkdirs();
        			Z7Logger.fine(LOG_TAG, "Create dir result: " + result);
        		} else {
        			Z7Logger.fine(LOG_TAG, "Can't create dir!");
        		}
        		// Only the last segment of the requested name is kept, e.g. docs/report.pdf
        		// becomes report.pdf inside the default folder.
        		File defaultFile = new File(defaultDir, new File(this.fileName).getName());

        		// Example: overwriteFile false with report.pdf already present sets renaming and
        		// stops here; the download starts later once the user renames or overwrites.
        		renaming = !overwriteFile && defaultFile.exists();
        		updateView();

        		if (!renaming) {
        			startDownload(defaultPath, Uri.fromFile(defaultFile).toString());
        		}
        		return;
        	}
            // The browser opens at the default folder and is rooted at the external storage
            // directory.
            intent.putExtra("startpath", Environment.getExternalStorageDirectory().getPath() + "/" + defaultPath);
            intent.putExtra("browserroot", Environment.getExternalStorageDirectory().toString());
        }

        startActivityForResult(intent, 1);
    }

    /**
     * Looks up the attachment through the account's engine by message id and position and
     * downloads it to the given target URI, passing an AttachmentDetailsNavigator for this
     * activity.
     */
    private void startDownload(String path, String defaultPath) {

        // Download to SDCard
        accountManager.getEngine(accountId)
                .getFolder(messageId, -1)
                .getAttachment(attachmentPos)
                .download(defaultPath,
        			new AttachmentDetailsNavigator(this));
    }

    // True if there is a file and the size matches the expected value
    public static boolean isFileComplete(String uriString, long fileSize) {
        if (TextUtils.isEmpty(uriString)){
            return false;
        } else {
            Uri uri = Uri.parse(uriString);
            String fileLocation = uri.getPath();            
            File attachmentFile = new File(fileLocation);
            
            return fileSize >= 0 &&
                    attachmentFile.exists() && attachmentFile.canRead() &&
                    attachmentFile.length() == fileSize;
        }
    }


    /**
     * Get an intent for viewing a file
     *
     * @param uri Uri of the file to be viewed
     * @return Intent for viewing the file
     */
    private Intent createViewIntent(Uri uri) {
        Intent showMessage = new Intent(Intent.ACTION_VIEW);
        showMessage.addCategory(Intent.CATEGORY_DEFAULT);
        String mimeType = getMimeType(); 
        // For this MIME type the uri is also passed as EXTRA_STREAM alongside the data.
        if ("text/x-vnote".equals(mimeType)){
            showMessage.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // add the uri data and type
        showMessage.setDataAndType(uri, mimeType);

        return showMessage;
    }

    /**
     * Make sure that the attachment file has a viewer available
     *
     * @param attachmentFile Path to the attachment file
     * @return true if the file can be viewed, false if not
     */
    private boolean canOpenAttachment(String attachmentFile) {
    	// AppUtility checks the same kind of view intent that openAttachment later starts.
    	return AppUtility.canHandleIntent(this, createViewIntent(Uri.parse(attachmentFile)));
    }

    /**
     * updateView - used to update the attachment view for various events
     *
     * Shows the rename layout while renaming, otherwise the download layout.
     */
    final void updateView() {
        cursor.moveToFirst(); // IMPORTANT!!! You must do this first!

        if (renaming) {
            showRenameLayout();
        } else {
            showDownloadLayout();
        }
    }

    private void showRenameLayout() {
        View titleView = findViewById(R.id.LinearLayout01);
        titleView.setVisibility(View.GONE);

        TextView renameHeader = (TextView) findViewById(R.id.attachment_rename_header);
        renameHeader.setVisibility(View.VISIBLE);

        findViewById(R.id.progress_horizontal).setVisibility(View.GONE);

        EditText newNameTextView = (EditText) findViewById(R.id.newName);
        newNameTextView.setVisibility(View.VISIBLE);

        Button renameButton = (Button) findViewById(R.id.attachment_rename);
        renameButton.setVisibility(View.GONE);

        Button overwriteButton = (Button) findViewById(R.id.attachment_overwrite);
        overwriteButton.setVisibility(View.VISIBLE);

        Button closeButton = (Button) findViewById(R.id.attachment_close);
        closeButton.setVisibility(View.GONE);

        Button cancelButton = (Button) findViewById(R.id.attachment_cancel_download);
        cancelButton.setVisibility(View.GONE);

        overwriteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);

        // The header and text field start from the pending save name, falling back to the row's
        // file_name.
        String preferableFileName = cursor.getString(PROJECTION_FILE_NAME_INDEX);
        if (fileName == null) {
            fileName = preferableFileName;
        }
        String filenameExistsMessage = getString(R.string.file_exists_overwrite_message);
        // The resource's {0} placeholder is replaced with the conflicting name.
        filenameExistsMessage = filenameExistsMessage.replace("{0}", fileName);
        renameHeader.setText(filenameExistsMessage);
        newNameTextView.setText(fileName);
    }

    private void showDownloadLayout() {
        View titleView = findViewById(R.id.LinearLayout01);
        titleView.setVisibility(View.VISIBLE);

        View renameHeader = findViewById(R.id.attachment_rename_header);
        renameHeader.setVisibility(View.GONE);

        findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);

        findViewById(R.id.newName).setVisibility(View.GONE);
        findViewById(R.id.attachment_rename).setVisibility(View.GONE);
        findViewById(R.id.attachment_overwrite).setVisibility(View.GONE);

        // Output name and, if known, size and save location
        
        String defaultFileName = cursor.getString(PROJECTION_FILE_NAME_INDEX);
        
        long fileSize = cursor.isNull(PROJECTION_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_SIZE_INDEX);
        if (fileSize <= 0) {
        	// the SIZE is not known, so let's use the estimated size. It may be a little
        	// larger or smaller than the actual size, but it's better to have some size
        	// than not having it.
        	fileSize = cursor.isNull(PROJECTION_EST_SIZE_INDEX) ? 0 : cursor.getLong(PROJECTION_EST_SIZE_INDEX);
        }
        // Offset drives the progress bar below; a null value counts as nothing downloaded.
        long offset = cursor.isNull(PROJECTION_OFFSET_INDEX) ? 0 : cursor.getLong(PROJECTION_OFFSET_INDEX);
        String sizeString = Formatter.formatFileSize(this, fileSize);
        String uriString = cursor.getString(PROJECTION_URI_INDEX);
        String filePath = Uri.decode(uriString);
        String mimeType = getMimeType();

        if (fileName == null) {
            fileName = defaultFileName;
        }
        
        ((TextView) findViewById(R.id.attachment_name)).setText(fileName);
        ((TextView) findViewById(R.id.attachment_size)).setText(sizeString);
        ((TextView) findViewById(R.id.attachment_location)).setText(filePath);
        ((TextView) findViewById(R.id.attachment_type)).setText(mimeType);

        // set button status
        int status = cursor.isNull(PROJECTION_STATUS_INDEX) ? 0
				: cursor.getInt(PROJECTION_STATUS_INDEX);
        // Cancelling is offered only for status 7.
        boolean canCancel = (status == 7);

        Button cancelButton = (Button) findViewById(R.id.attachment_cancel_download);
        cancelButton.setOnClickListener(this);
        // Cancel is visible by default; the checks below switch to Close once the file is
        // complete.
        cancelButton.setVisibility(View.VISIBLE);

        Button closeButton = (Button) findViewById(R.id.attachment_close);
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.GONE);

        status = cursor.isNull(PROJECTION_STATUS_INDEX) ? 0
				: cursor.getInt(PROJECTION_STATUS_INDEX);
        try {
        	Z7Logger.finest(LOG_TAG, "Status: " + status);
        	Z7Logger.finest(LOG_TAG, "URI: " + cursor.getString(PROJECTION_URI_INDEX));
        	Z7Logger.finest(LOG_TAG, "");
        } catch (Exception e) {
        	Z7Logger.finest(LOG_TAG, "Failed at logging", e);
        }

        // If the file exists, set all other updater options
        if (isFileComplete(uriString, fileSize) &&
                		(status == 5) &&
                		!isFinishing()) {
        	if (canOpenAttachment(uriString)) {
        		// openAttachment finishes the activity when a viewer starts.
        		openAttachment();
        	} else {
        		((TextView) findViewById(R.id.attachment_type)).setText(R.string.noAttachmentViwer);
        		((TextView) findViewById(R.id.attachment_location)).setText(filePath);
        	}
        	closeButton.setVisibility(View.VISIBLE);
        	cancelButton.setVisibility(View.GONE);
        	// Completion clears this account's downloading notification.
        	setDownloadingStatus();
        	// Offset is set to the full size so the bar shows complete.
        	offset = fileSize;
        } else if (canCancel) {
        	closeButton.setVisibility(View.GONE);
        	cancelButton.setVisibility(View.VISIBLE);
        }
        
        // update the progress bar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        // The bar works in bytes cast to int; e.g. an offset of 4,096 against 8,192 shows half.
        progressBar.setMax((int)fileSize);
        progressBar.setProgress((int)offset);
        Z7Logger.finest(LOG_TAG, "DL progress bar: " + offset + "/" + fileSize);
        
    }

    /**
     * Try to open the file as an attachment
     * If any error occurs (such as not-found), report to user
     */
    private void openAttachment() {
        // The path comes from the raw stored uri; a missing file only shows a toast and leaves the
        // activity open.
        Uri uri = Uri.parse(cursor.getString(PROJECTION_URI_INDEX));
        File file = new File(uri.getPath());
        if (!file.exists()) {
        	Z7Logger.fine(LOG_TAG, "Attempt to view non-existing file: " + uri);
            showToast(getString(R.string.file_not_found).replace("{0}", file.getName()));
        } else {
        	Intent intent = createViewIntent(uri);
        	try {
        		// finish runs only when startActivity succeeds; with no handler the activity stays
        		// open and shows a toast.
        		startActivity(intent);
        		finish();
        	} catch (ActivityNotFoundException e) {
            	Z7Logger.info(LOG_TAG, "Activity not found for opening attachment '" +
            			uri + "' from file " + file + " with intent " + intent);
        		showToast(getString(R.string.noAttachmentViwer) + " " + file.getName());
        	}
        }
    }

    /*
     * Clear the downloading notification of this account
     */
    private void setDownloadingStatus() {
        ClientNotificationManager clientNM =
            ClientNotificationManager.getInstance(this.getApplicationContext());
        clientNM.removeNotification(accountId, NotificationType.DOWNLOADING);
    }

    /*
     * Return the file's mime type - it calculates if not available
     */
    private String getMimeType() {
        // Repositions the cursor because getMimeType is called from several handlers.
        cursor.moveToFirst();
        String mimeType = null;
        String fileName = cursor.getString(PROJECTION_FILE_NAME_INDEX);
        if (!TextUtils.isEmpty(fileName)){
            // Example: report.pdf gives extension pdf for the platform map; a name with no dot or
            // an unmapped extension falls back to the stored mime_type column.
            int extLocation = fileName.lastIndexOf('.');
            if (extLocation >= 0){
                String extension = fileName.substring(extLocation+1);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }
        if (TextUtils.isEmpty(mimeType)){
            mimeType = cursor.getString(PROJECTION_MIME_TYPE_INDEX);
        }
        return mimeType;
    }

    /**
     * onClick Handler for this
     * This handles all possible click events from the buttons
     */
    public void onClick(View v) {
        cursor.moveToFirst(); // IMPORTANT!!! You must do this first!
        switch (v.getId()) {
            // Cancel clicked
            case R.id.attachment_cancel_download:
                Z7Logger.finest(LOG_TAG, "Cancel clicked");
        		// Cancel addresses the attachment by the row's email id and position, then closes
        		// with RESULT_CANCELED.
        		accountManager.getEngine(accountId)
        				.getFolder(cursor.getInt(PROJECTION_EMAIL_ID_INDEX), -1)
        				.getAttachment(cursor.getInt(PROJECTION_POS_INDEX))
        				.cancelDownload();
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            // Close clicked
            case R.id.attachment_close:
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case R.id.attachment_rename:

                EditText newName = (EditText) findViewById(R.id.newName);
                String nameText = newName.getText().toString();
                // The new name goes through the same existence check, so a name that also exists
                // brings the prompt back.
                saveAttachment(nameText, false);
                break;

            case R.id.attachment_overwrite:
                // Saves under the name shown in the prompt and replaces any existing file.
                saveAttachment(fileName, true);
                break;
        }

    }

    /**
     * Indexes into PROJECTION; keep them in step with its order.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_FILE_NAME_INDEX = 1;
    private static final int PROJECTION_SIZE_INDEX = 2;
    private static final int PROJECTION_EST_SIZE_INDEX = 3;
    private static final int PROJECTION_URI_INDEX = 4;
    private static final int PROJECTION_MIME_TYPE_INDEX = 5;
    private static final int PROJECTION_STATUS_INDEX = 6;
    private static final int PROJECTION_EMAIL_ID_INDEX = 7;
    private static final int PROJECTION_POS_INDEX = 8;
    private static final int PROJECTION_OFFSET_INDEX = 9;
    private static final int PROJECTION_CAN_DOWNLOAD_INDEX = 10;

    public void afterTextChanged(Editable s) {
    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reset the rename/overwrite button based on whether the name text is
     * empty or unchanged
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Button rename = (Button) findViewById(R.id.attachment_rename);
        Button overwrite = (Button) findViewById(R.id.attachment_overwrite);
        // Empty text disables both buttons.
        boolean textEntered = TextUtils.isEmpty(s) ? false : true;
        rename.setEnabled(textEntered);
        overwrite.setEnabled(textEntered);
        // Handle state change if user starts typing or replaces text with the original
        String currentFileName = s.toString();
        // Text equal to the pending name offers Overwrite; any other text offers Rename, e.g.
        // editing report.pdf to report2.pdf swaps Overwrite for Rename.
        if (currentFileName.equals(fileName)) {
            rename.setVisibility(View.GONE);
            overwrite.setVisibility(View.VISIBLE);
        } else {
            rename.setVisibility(View.VISIBLE);
            overwrite.setVisibility(View.GONE);
        }
    }

    /**
     * Show a Toast with message
     *
     * @param message String message
     */
    private void showToast(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
