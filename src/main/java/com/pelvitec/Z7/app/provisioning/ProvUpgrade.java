/*
 * Drives the download and install of an app upgrade, whose progress and version state live in
 * global preferences shared with the download side. onCreate shows either the yes/no upgrade
 * prompt or the progress dialog, and registers an UpgradeProgressListener for the activity's
 * lifetime. Building the progress dialog checks the stored package file against the saved version,
 * type and byte count and deletes it when stale. It then either launches the system installer or
 * records the latest upgrade as active and resets the syncer. Cancelling either dialog, or
 * dismissing the progress dialog, finishes the activity, and returning from the installer shows
 * the prompt again.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.io.File;

public class ProvUpgrade extends Z7AppBaseActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	private UpgradeProgressListener upgradeListener;
	ProgressDialog progressDialog;

	/**
	 * Type 0 selects the forced-upgrade wording and any other type the regular one. progressDialog
	 * must already have been built by createProgressDialog.
	 */
	final void updateInstallMessage() {
		Z7Preferences global = PreferencesProvider
				.forGlobal(getApplicationContext());
		int type = global.getInt("active_upgrade_type", 0);
		int resId = R.string.user_messages_upgrade_installing;

		if (type == 0) {
			resId = R.string.user_messages_forced_upgrade_installing;
		}
		progressDialog.setMessage(getString(resId));

	}

	/**
	 * Preference values take priority; the callback's sizes only serve as defaults when the keys
	 * are missing. A null callback makes those defaults -1, which yields 0.
	 */
	static int getUpgradeProgress(Context c, Z7ServiceCallback data) {
		Z7Preferences global = PreferencesProvider.forGlobal(c);
		int totalSize = global.getInt(
				"active_upgrade_size",
				data != null ? data
						.getInt("totalSize") : -1);
		int currentSize = global.getInt(
				"active_upgrade_downloaded_bytes",
				data != null ? data
						.getInt("downloadedSize") : -1);
		Z7Logger.info("ProvisioningUpgrade","Upgrade totalSize: " + totalSize
				+ " downloaded Size: " + currentSize);

		int progress = 0;
		// For example, 2,500,000 of 10,000,000 bytes gives 25. currentSize * 100 is long arithmetic
		// so large sizes stay in range.
		if ((totalSize > 0) && totalSize == currentSize) {
			progress = 100;
		} else if (totalSize > 0 && currentSize > 0) {
			progress = (int) ((long) currentSize * 100 / totalSize);
		}

		return progress;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitleBar(null, null, 4);

		boolean retry = getIntent().getBooleanExtra("prompt", false);

		// 32: upgrade query dialog, 33: download progress dialog
		showDialog(retry ? 32 : 33);
		// The listener is paired with the unregister call in onDestroy.
		upgradeListener = new UpgradeProgressListener(this, messageHandler);
		clientApp.registerListener(upgradeListener);
	}

	@Override
	protected void onDestroy() {
		clientApp.unregisterListener(upgradeListener);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		int type;

		switch (id) {
		case 32:
			// A missing "upg_type" extra gives -1, which makes createUpgradeDialog throw.
			type = getIntent().getIntExtra("upg_type", -1);
			dialog = createUpgradeDialog(type);
			break;

		case 33:
			dialog = createProgressDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	Dialog createUpgradeDialog(int type) {

		AlertDialog.Builder dialog = null;

		int prompt;
		// Type 0 gets the forced prompt, types 1 and 2 share the optional one, and any other value
		// is rejected.
		switch (type) {
		case 0:
			prompt = R.string.user_messages_forced_upgrade;
			break;

		case 1:
		case 2:
			prompt = R.string.user_messages_optional_upgrade;
			break;

		default:
			throw new IllegalArgumentException("bad type " + type
					+ " when creating upgrade query dialog");
		}

		// Yes is handled by ProvUpgradeRetryListener and No by ProvUpgradeDismissListener; a
		// back-key cancel reaches onCancel and finishes.
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.user_messages_upgrade_available_title)
				.setMessage(prompt).setPositiveButton(R.string.button_yes,
						new ProvUpgradeRetryListener(this)).setNegativeButton(
						R.string.button_no, new ProvUpgradeDismissListener(this))
				.setOnCancelListener(this);
		return dialog.create();
	}

	/**
	 * Passes a null callback, so this is true only when the stored size is positive and equals the
	 * stored downloaded bytes.
	 */
	final boolean isDownloadComplete() {
		int progress = getUpgradeProgress(getApplicationContext(), null);
		return progress == 100;
	}

	private Dialog createProgressDialog() {
		boolean downloaded = false;
		boolean repurpose = false;
		String latestV = "";
		String activeV = "";

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(getString(R.string.general_product_name));
		dialog.setMax(100);

		int progress = 0;
		int currentSize = -1;
		int totalSize = -1;
		int type = -1;

		Z7Preferences global = PreferencesProvider
				.forGlobal(getApplicationContext());
		File file = getUpgradeFile(getApplicationContext());

		// An existing file is reused only if it matches the active upgrade; when no file exists,
		// the download is treated as a fresh one.
		if (file != null && file.exists()) {
			Z7Logger.info("ProvisioningUpgrade","Upgrade file: " + file.getName());
			downloaded = isDownloadComplete();
			type = global.getInt("active_upgrade_type", 0);
			// A latest type or version that differs from the active one means the file on disk
			// belongs to another upgrade, so it is deleted.
			repurpose = global.getInt("latest_upgrade_type", 0) != type;
			activeV = global.getString("active_upgrade_version", "");
			latestV = global.getString("latest_upgrade_version", "");
			repurpose = repurpose || !activeV.equals(latestV);
			if (repurpose) {
				file.delete();
			} else {
				totalSize = global.getInt("active_upgrade_size", -1);
				currentSize = global.getInt("active_upgrade_downloaded_bytes",
						-1);
				// The stored byte count must equal the file length. For example, preferences
				// claiming 4,000 bytes for a 3,500-byte file discard it and restart from 0.
				if (currentSize != file.length()) {
					file.delete();
					repurpose = true;
				}
			}
		} else {
			repurpose = true;
		}

		if (repurpose) {
			progress = 0;
			downloaded = false;
		} else {
			if ((totalSize > 0) && (currentSize > 0)) {
				progress = (int) ((long) currentSize * 100 / totalSize);
			}
		}

		// type is still -1 only when no file existed, and it then falls back to the latest
		// upgrade's type.
		if (repurpose || type == -1) {
			type = global.getInt("latest_upgrade_type", 0);
		}

		int prompt = R.string.user_messages_upgrade_downloading;
		if (type == 0) {
			prompt = R.string.user_messages_forced_upgrade_downloading;
		}
		if (downloaded) {
			prompt = R.string.user_messages_upgrade_installing;
			if (type == 0) {
				prompt = R.string.user_messages_forced_upgrade_installing;
			}
		}

		dialog.setMessage(getString(prompt));

		progressDialog = dialog;
		// The bar starts at 0, so incrementing by progress sets it to that value, e.g. 40 for
		// 4,000 of 10,000 bytes.
		if (progress > 0) {
			progressDialog.incrementProgressBy(progress);
		}
		// Building the dialog has a side effect: it starts either the install or the download.
		if (downloaded) {
			installUpgrade();
		} else {
			activateLatestUpgrade();
		}

		return dialog;
	}

	/**
	 * The file always lives in the files directory of com.valrevio.Z7, reached through that
	 * package's context from elsewhere. Returns null if that package is missing.
	 */
	static File getUpgradeFile(Context c) {
		File file = null;
		if (c.getPackageName().equalsIgnoreCase("com.valrevio.Z7")) {
			file = c.getFileStreamPath("Z7.apk");
		} else {
			try {
				Context packageContext = c.createPackageContext("com.valrevio.Z7", 0);
				file = packageContext.getFileStreamPath("Z7.apk");
			} catch (PackageManager.NameNotFoundException e) {
				Z7Logger.severe("ProvisioningUpgrade","No package com.valrevio.Z7 found",
						e);
			}
		}

		return file;
	}

	void activateLatestUpgrade() {
		// commit the state of the latest upgrade
		Z7Preferences preferences = PreferencesProvider
				.forGlobal(getApplicationContext());
		// Latest values are copied into the active record only when no active version is stored
		// yet; an existing active record is left untouched.
		if (!preferences.contains("active_upgrade_version")) {
			PreferenceEditor editor = preferences.newEditor();

			editor.putString("active_upgrade_version", preferences.getString(
					"latest_upgrade_version", ""));
			editor.putLong("active_upgrade_rid", preferences.getLong(
					"latest_upgrade_rid", 0L));
			editor.putInt("active_upgrade_type", preferences.getInt(
					"latest_upgrade_type", 0));
			editor.commit();
		}

		startUpgradeService();
	}

	void installUpgrade() {
		File file = getUpgradeFile(getApplicationContext());

		if (file != null && file.exists()) {
			Z7Logger.info("ProvisioningUpgrade","Upgrade file install: " + file.getName());
			Intent install = new Intent(Intent.ACTION_VIEW);

			// A file URI with the package-archive MIME type lets the system installer open the
			// file; request code 1 returns through onActivityResult.
			String uri = "file://" + file.getAbsolutePath();
			Uri data = Uri.parse(uri);
			Z7Logger.info("ProvisioningUpgrade","installing from " + data);
			install.setDataAndType(data, "application/vnd.android.package-archive");
			install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(install, 1);
			// deleteOnExit only removes the file when the VM exits, so the installer can still
			// read it meanwhile.
			file.deleteOnExit();
		} else {
			Z7Logger.warning("ProvisioningUpgrade","No upgrade file found for installation");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imData) {
		// Whatever the request or result, the upgrade query dialog is shown again, which reads
		// "upg_type" from the intent once more.
		showDialog(32);
	}

	final void startUpgradeService() {
		accountManager.getSyncer().reset();
	}
}
