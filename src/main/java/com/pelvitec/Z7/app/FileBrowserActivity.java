/*
 * Lists the files of one folder at a time and returns a chosen file, or a file name to save under,
 * to the caller through the activity result. Without a "filename" extra, the browser selects an
 * existing file. With that extra, it offers save and new-folder commands for the current folder.
 * Navigation from resume, the back key, item clicks and deletion goes through changeFolder, which
 * swaps the list adapter and the title. rootFolder bounds how far the back key climbs. The current
 * folder and the overwrite prompt's path and name survive recreation through the saved instance
 * state.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FileBrowserActivity extends Z7AppBaseListActivity {

	private String fileName;
	File rootFolder;
	File currentFolder;
        /**
         * FILE_SELECTION returns a tapped file. FILE_INSERTION is set in onCreate when a file name
         * is supplied.
         */
        private FileBrowserMode mode = FileBrowserMode.FILE_SELECTION;
	/**
	 * Folder and name shown by the overwrite prompt; both are written to the saved state when set.
	 */
	String dialogPath, dialogName;
    private BrowserReceiver browserReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts at external storage. A "startpath" extra replaces it only if it names an
		// existing, readable directory.
		currentFolder = Environment.getExternalStorageDirectory();

		final Intent intent = getIntent();
		
		// the application lock is always enabled for this activity
		appLockEnabled = true;

		if(intent.hasExtra("startpath"))
		{
			String path = intent.getStringExtra("startpath");
			File f = new File(path);
			
			if(f.isDirectory() && f.exists() && f.canRead())
				currentFolder = f;
		}

		// The root is fixed before saved state is restored. After recreation, the back key
		// therefore still stops at the original start folder, or at "browserroot" when that extra
		// is given.
		rootFolder = currentFolder;
		if(intent.hasExtra("browserroot"))
			rootFolder = new File(intent.getStringExtra("browserroot"));

	    if (savedInstanceState != null && savedInstanceState.containsKey("current_folder")) {
			currentFolder = new File(savedInstanceState.getString("current_folder"));
	    }

		// A non-empty file name switches to insertion mode, and the save command later uses that
		// name.
		String name = intent.getStringExtra("filename");
		if (name != null && name.length() > 0) {
			mode = FileBrowserMode.FILE_INSERTION;
			fileName = name;
		}

		// The receiver is registered before super.onCreate and unregistered in onDestroy, so it is
		// registered for the whole life of the activity.
		browserReceiver = new BrowserReceiver(this);
    	registerReceiver(browserReceiver, browserReceiver.getIntentFilter());

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Rebuilds the list on every resume, which shows the folder restored from saved state and
		// any changes made while the activity was hidden.
		changeFolder(currentFolder);
		super.onResume();
	} 

	@Override
	protected void onDestroy() {
		unregisterReceiver(browserReceiver);
		
		super.onDestroy();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // The dialog fields are read only when the folder key is present, because
        // onSaveInstanceState always writes the folder along with them.
        if (savedState != null) {
            if (savedState.containsKey("current_folder")) {
                currentFolder = new File(savedState.getString("current_folder"));
                dialogPath = savedState.getString("dialog_path");
                dialogName = savedState.getString("dialog_name");
            }
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putString("current_folder", currentFolder.getAbsolutePath());
            if(dialogPath != null)
            	outState.putString("dialog_path", dialogPath);
            if(dialogName != null)
            	outState.putString("dialog_name", dialogName);
        }
        super.onSaveInstanceState(outState);
    }

    // Back moves to the parent folder until the root folder is reached
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	Z7Logger.finest("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentFolder);
    	boolean ret = false;
		
    	// File.equals compares paths. For example, with root /sdcard and current folder
    	// /sdcard/Music, the first back press shows /sdcard and the next one reaches the default
    	// handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK && !rootFolder.equals(currentFolder)) {
    		changeFolder(currentFolder.getParentFile());
    		ret = true;
    	}
    	
    	if(!ret)
    		ret = super.onKeyDown(keyCode, event);
    	
    	return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_browser, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save and new folder are visible only in insertion mode, and enabled only when the
		// current folder is writable.
		boolean writeable = currentFolder.canWrite();
		boolean isIns = mode.equals(FileBrowserMode.FILE_INSERTION);

		MenuItem item = menu.findItem(R.id.save);
		if(item != null) {
			item.setEnabled(writeable);
			item.setVisible(isIns);
		}
		
		item = menu.findItem(R.id.new_folder);
		if(item != null) {
			item.setEnabled(writeable);
			item.setVisible(isIns);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.save:
			saveFile(currentFolder.getAbsolutePath(), fileName, false);
			handled = true;
			break;

		case R.id.cancel:
			cancelWithResult(Activity.RESULT_CANCELED);
			handled = true;
			break;
		
		case R.id.new_folder:
			showNewFolderDialog();
			handled = true;
			break;
			
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}
	
	private void showNewFolderDialog()
	{
		showDialog(FOLDER_DIALOG);
	}
	
	private void showFileDialog(String path)
	{
		dialogName = path;
		showDialog(FILE_DIALOG);
	}
		
	private void showOverwriteDialog(final String path, final String name)
	{
		dialogName = name;
		dialogPath = path;
		showDialog(OVERWRITE_DIALOG);
	}

	final void saveFile(final String path, final String filename, boolean force)
	{
		// A folder that cannot be written is only logged, and the result is still returned.
		File path_cur = new File(path);
		if(!path_cur.canWrite())
			Z7Logger.warning("FileBrowserActivity", "Can't write to selected folder " + path);

		File f = new File(path + File.separator + filename);

		// If the target exists and force is false, the overwrite prompt opens with the folder and
		// name stored. Otherwise the activity finishes with a file URI plus "path" and "filename"
		// extras.
		if(f.exists() && !force)
			showOverwriteDialog(path, filename);
		else
		{
			setResultAndFinish(Uri.fromFile(f), path, filename, Activity.RESULT_OK);
		}
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id)
	{
		// Folders are entered. A file ends the activity only in selection mode, returning its URI,
		// parent path and name; in insertion mode, tapping a file changes nothing here.
		if (view instanceof FileItemView) {
			
		File file = ((FileItemView)view).file;
			if(!file.exists())
				Z7Logger.warning("FileBrowserActivity", "Click on non-existing file " + file);
			
			if(file.isDirectory())
			{
				Z7Logger.finest("FileBrowserActivity", "Proceeding to " + file);
				changeFolder(file);
			}
			else 
			{
				if (mode == FileBrowserMode.FILE_SELECTION) {
					setResultFromPath("file://" + file, file.getParentFile().getPath(), file.getName(), Activity.RESULT_OK);
				}
			}
		} else {
			Z7Logger.finest("FileBrowserActivity", "clicked non-FileView: " + view.getClass().getName()  + " pos:" + position + " id:" + id);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/** Deletes the named file (or empty folder) of the current folder and shows the folder again. */
	void deleteEntry(String name) {
		// File.delete removes only files and empty folders. The list is rebuilt whether or not the
		// delete succeeded.
		File file = new File(currentFolder, name);
		if (!file.delete())
			Z7Logger.warning("FileBrowserActivity", "could not delete " + file);
		changeFolder(currentFolder);
	}

	void changeFolder(File folder) {
		// A new adapter is built on every change. The title is the folder name plus a separator,
		// for example Music/ for /sdcard/Music.
		currentFolder = folder;
		ListAdapter adapter = new FileListAdapter(this, currentFolder);
		setListAdapter(adapter);
		// Displays the current folder at the title bar
		setTitle(currentFolder.getName() + File.separator);
	}

	/**
	 * Sorts the given files by name, folders first.
	 */
	public static File[] sortFiles(File[] files) { 
		
	// Null input gives null. Entries that are not plain files, folders included, go into the
	// folder list. Each list is sorted with FileNameComparator, and folders are copied first, so
	// the result has the input's length. For example, {b.txt, docs, a.txt} yields docs followed by
	// the two files in comparator order.
	if(files == null)
		return null;

	List<File> file_list = new Vector<File>();
	List<File> dir_list = new Vector<File>();
	
	for(File tmp : files)
		if(tmp.isFile())
			file_list.add(tmp);
		else
			dir_list.add(tmp);

	FileNameComparator fnc = new FileNameComparator();

	Collections.sort(file_list, fnc);
	Collections.sort(dir_list, fnc);
	
	int i = 0;
		
	File[] ret = new File[files.length];
	
	for(File tmp : dir_list)
		ret[i ++] = tmp;
	
	for(File tmp : file_list)
		ret[i ++] = tmp;
		
	return ret; 
	} 

	private void setResultAndFinish(final Uri uri, final String path,
			final String filename, final int res) {
		// The launching intent is reused as the result, so its other extras also go back to the
		// caller. On cancel, the data is cleared but any existing extras are kept.
		final Intent intent = getIntent();
		if (uri != null) {
			// inserts the URI in the intent
			intent.setData(uri);
			// inserts the file path and file name in the intent's extra
			intent.putExtra("path", path);
			intent.putExtra("filename", filename);
		} else {
			intent.setData(null);
		}
		setResult(res, intent);
		Z7Logger.fine("FileBrowserActivity", "FileBrowser finishing with result " + res + "/" + uri);
		finish();
	}
	
	private void setResultFromPath(final String filePath, final String path,
			final String filename, final int res) {
		// A null path string gives a null URI, which setResultAndFinish handles like a cancel by
		// clearing the data, though the given result code is kept.
		setResultAndFinish(filePath != null ? Uri.parse(filePath) : null,
				path, filename, res);
	}

	private void cancelWithResult(final int res) {
		setResultAndFinish(null, null, null, res);
	}
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int FILE_DIALOG = 19;
	private static final int FOLDER_DIALOG = 20;
	private static final int OVERWRITE_DIALOG = 21;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
		case FOLDER_DIALOG: {
			
			// The listener receives the prompt through its dialog field before show, so it can
			// reach the dialog it belongs to.
			NewFolderClickListener d = new NewFolderClickListener(this);
				
			TextPromptDialog prm = new TextPromptDialog(this, this, "folder", d);
			prm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.dialog = prm;
			prm.show();
			
			dialog = prm;
			break;
		}
			
		case FILE_DIALOG: {
			
			NewFileDialogClickListener d = new NewFileDialogClickListener(this);
				
			TextPromptDialog prm = new TextPromptDialog(this, this, "file", d);
			prm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.dialog = prm;
			prm.show();
			dialog = prm;
			break;
		}

		case OVERWRITE_DIALOG:
			// dialogName must be set before this runs, as showOverwriteDialog does, because
			// replace fails on a null argument. Yes and Rename each get their own listener, and No
			// only closes the dialog.
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.file_exists_overwrite_title)
						.setMessage(getString(R.string.file_exists_overwrite_message).replace("{0}", dialogName))
						.setPositiveButton(R.string.button_yes, new FileTransferConfirmListener(this))
						.setNeutralButton(R.string.menu_item_rename, new FileDeleteConfirmListener(this))
						.setNegativeButton(R.string.button_no, null).create();
			break;
		default:
			// Ids of any other dialogs go to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
}
