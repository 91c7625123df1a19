/*
 * Keeps a local table of hot buttons pushed for partner apps and downloads each button's icon.
 * initialize seeds the partner-app table from string resources when it is empty, then queues
 * pending icon downloads. processBundle parses each HotButtons push, checks the app id against the
 * partner table and inserts or updates one row per app id. Icon links go to the
 * HttpResourceFetcher, whose onFetched and onFailed callbacks write back the local path or bump a
 * per-row attempt counter that stops retries after three. The enabled flag is cleared when the
 * build defines no partner apps, and that shuts off push handling.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.contact.HotButtonAppContract;
import com.pelvitec.Z7.common.contact.HotButtonContract;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.servicebundle.ping.resource.EntryParser;
import com.pelvitec.Z7.servicebundle.ping.resource.HttpResourceFetcher;
import com.pelvitec.Z7.servicebundle.ping.resource.ResourceEntry;
import com.pelvitec.Z7.servicebundle.ping.resource.ResourceListener;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * 
 * Stores pushed hot buttons and fetches their icons.
 * 
 */
public class HotButtonSourceModule extends SourceModule implements
		ResourceListener {

	/**
	 * Cleared only by loadHotButtonApps when the table is empty and no partner apps are
	 * configured; processBundle then drops every push for the rest of this module's life.
	 */
	private boolean enabled = true;

	public HotButtonSourceModule(long sourceId, String sourceKey,
			long incomingEventsId, ArrayList op, Context context,
			PingWakeLockOwner lockOwner) {
		super(sourceId, sourceKey, incomingEventsId, op, context, lockOwner);
		// Registers for download results so icons enqueued by fetchIconLinks come back through
		// onFetched or onFailed.
		HttpResourceFetcher.getInstance(this.context, this.wakeLockOwner).addListener(this);
	}

	@Override
	public void handleMessage(Message msg) {

	}

	@Override
	public synchronized void initialize() {
		// Seeding runs first so the partner table is filled before any push is checked against it;
		// queuing icons then picks up downloads still pending in the table.
		loadHotButtonApps();
		fetchIconLinks();
	}

	/*
	 * If the hot button apps table is empty, populate it with the partner
	 * apps and ids defined in the build's resources. If none are defined, hot
	 * buttons are disabled.
	 */
	private void loadHotButtonApps() {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					HotButtonAppContract.CONTENT_URI,
					new String[] { "_id" }, null, null, null);

			// Seeds only when the table has no rows or the query returns no cursor, so stored
			// partner rows and their hb_status survive later initializations.
			if (c == null || !c.moveToFirst()) {

				Resources res = context.getResources();
				String appNames = res.getString(res.getIdentifier(
						"client_android_push_applications", "string",
						context.getPackageName()));
				String ids = res.getString(res.getIdentifier(
						"client_android_push_applications_ids", "string",
						context.getPackageName()));

				// An empty string in either resource counts as undefined, the same as null.
				if (appNames == null || appNames.length() <= 0 || ids == null
						|| ids.length() <= 0) {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "HotButtonSourceModule",
								"hot buttons are not defined for this build.");
					}
					enabled = false;
					return;
				}

				ArrayList<String> appNamesArray = splitCommaList(appNames);
				ArrayList<String> idsArray = splitCommaList(ids);
				ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();

				// Names and ids pair up by position, so the id list needs at least as many entries
				// as the name list.
				for (int i = 0; i < appNamesArray.size(); i++) {

					ContentValues values = PingValues.createHotButtonAppValues(
							appNamesArray.get(i), idsArray.get(i), true);
					opArray.add(ContentProviderOperation.newInsert(
							HotButtonAppContract.CONTENT_URI).withValues(values)
							.build());
				}
				// All partner inserts go out in one applyOperations batch.
				applyOperations(opArray);
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(
						Level.WARNING,
						"HotButtonSourceModule",
						"exception while reading hot button apps table: ", e);
			}
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * Splits on commas only and does not trim: "a, b" gives [a, " b"], "a,,b" gives [a, b] because
	 * StringTokenizer skips empty fields, and an empty string gives an empty list.
	 */
	public static ArrayList<String> splitCommaList(String commaList) {

		StringTokenizer tokenizer = new StringTokenizer(commaList, ",");
		ArrayList<String> array = new ArrayList<String>();

		while (tokenizer.hasMoreTokens())
			array.add(tokenizer.nextToken());

		return array;
	}

	/**
	 * Selects rows that have a link but no downloaded file and fewer than three attempts, and
	 * enqueues each with its app id as the alias; onFailed uses that alias to find the row, while
	 * onFetched matches on the link. Runs at initialize and after every save.
	 */
	private void fetchIconLinks() {

		Cursor c = null;
		try {

			c = context.getContentResolver().query(HotButtonContract.CONTENT_URI,
					new String[] { "app_id", "icon_link", "_id" },
					"icon_local_path IS NULL AND icon_link IS NOT NULL AND download_attempts < ?",
					new String[] { "3" }, null);

			if (c != null && c.moveToFirst()) {
				do {

					String appId = c.getString(0);
					String link = c.getString(1);

					HttpResourceFetcher.getInstance(context, wakeLockOwner).enqueue(
							appId, link);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "HotButtonSourceModule",
						"exception while reading hot button links", e);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public void processBundle(Bundle intent) {

		// Pushes are dropped once the module is destroyed or when no partner apps were configured.
		if (destroyed || !enabled)
			return;

		try {

			String action = intent.getString("src_action");

			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "HotButtonSourceModule",
						"processChange action: " + action);
			}

			// Only the HotButtons action is handled; a bundle without src_action fails on equals
			// and ends in the catch below.
			if (action.equals("HotButtons"))
				handleHotButton(intent);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "HotButtonSourceModule",
						"Exception while processing new hot button: ", e);
			}
		}
	}

	/*
	 * parse and save a pushed hot button
	 */
	private void handleHotButton(Bundle bundle) {

		String hb = bundle.getString("text_payload"); 

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "HotButtonSourceModule", "[Ping] - "
					+ hb);
		}

		// A null parse result saves nothing and logs nothing.
		ArrayList<ResourceEntry> entries = EntryParser.parseEntries(hb);
		if(entries != null){
			ContentValues values = new ContentValues();
			// Stays null unless a code-0 entry is seen, and that decides at the end whether
			// anything is saved.
			String appId = null;
	
			for (ResourceEntry entry : entries) {
	
				// The code in the first field (the revision slot) picks which column the entry's path fills, and unknown codes
				// are ignored. Fields read before the app id entry are kept only if the app id
				// checks pass.
				switch (entry.getRevision()) {
				case 0:
					appId = entry.getPath();
					values.put("app_id", appId);
					if (!hasPartner(appId)) {
						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "HotButtonSourceModule",
									"hot button partner not found");
						}
						return;
					}
					if (!isAppEnabled(appId)) {
						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "HotButtonSourceModule",
									"HB App Not enabled");
						}
						return;
					}
					break;
				case 4:
					values.put("action", entry.getPath());
					break;
				case 3:
					values.put("message", entry.getPath());
					break;
				case 2:
					values.put("title", entry.getPath());
					break;
				case 6:
					values.put("icon_link", entry.getPath());
					break;
				default:
					break;
				}
	
			}
	
			// For entries with codes 2, 0 and 6 for a partner whose hb_status is 1, values end up
			// with title, app_id and icon_link, and date_received is added here before saving.
			if (appId != null) {
				values.put("date_received", System.currentTimeMillis());
				saveHotButton(values);
			} else if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "HotButtonSourceModule",
						"application id not found in hot button definition");
			}
		}
	}

	/*
	 * check the hot button status of the partner app.
	 */
	private boolean isAppEnabled(String appId) {

		// Enabled means the first partner row for appId has hb_status exactly 1; no row, a null
		// cursor or a query error all give false, which drops the push.
		Cursor c = null;

		try {

			c = context.getContentResolver().query(
					HotButtonAppContract.CONTENT_URI,
					new String[] { "hb_status" },
					"app_id=?", new String[] { appId },
					null);

			if (c != null && c.moveToFirst())
				return (c.getInt(0) == 1);

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "HotButtonSourceModule",
						"exception while looking for push app partner");
			}
		} finally {
			if (c != null)
				c.close();
		}

		return false;
	}

	/*
	 * check if there is an app in the DB. if there is, it is a partner.
	 */
	private boolean hasPartner(String appId) {

		// Any row for appId in the partner table counts; an error is logged and treated as not
		// found.
		Cursor c = null;

		try {

			c = context.getContentResolver().query(
					HotButtonAppContract.CONTENT_URI,
					new String[] { "_id" },
					"app_id=?", new String[] { appId },
					null);

			if (c != null && c.moveToFirst())
				return true;

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "HotButtonSourceModule",
						"exception while looking for push app partner");
			}
		} finally {
			if (c != null)
				c.close();
		}

		return false;
	}

	/**
	 * Keeps one hot button row per app id: an existing row is updated with the pushed fields,
	 * otherwise a new row is inserted.
	 */
	private void saveHotButton(ContentValues values) {

		ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation op;

		if (hasAppEntry(values.getAsString("app_id"))) {
			String link = values.getAsString("icon_link");
			if (link != null) {
				// A changed icon link needs a fresh download.
				ContentValues reset = new ContentValues();
				reset.putNull("icon_local_path");
				reset.put("download_attempts", 0);
				// The reset is queued before the main update so its icon_link<>? test sees the
				// stored link rather than the new one. For stored L1 and pushed L2, the path and
				// attempts are cleared and then L2 is written, while a repeated L1 matches nothing
				// and keeps the downloaded icon.
				opArray.add(ContentProviderOperation
						.newUpdate(HotButtonContract.CONTENT_URI)
						.withSelection("app_id=? AND (icon_link IS NULL OR icon_link<>?)",
								new String[] { values.getAsString("app_id"), link })
						.withValues(reset).build());
			}
			// Fields absent from the push, such as icon_link, keep their stored values because
			// values holds only what was parsed.
			op = ContentProviderOperation
					.newUpdate(HotButtonContract.CONTENT_URI)
					.withSelection(
							"app_id=?",
							new String[] { values
									.getAsString("app_id") }).withValues(values).build();
		} else {
			op = ContentProviderOperation
					.newInsert(HotButtonContract.CONTENT_URI)
					.withValues(values).build();
		}

		opArray.add(op);

		applyOperations(opArray);
		// Querying again after the write queues the icon of a new or reset row.
		fetchIconLinks();
	}

	/**
	 * Looks in the hot button table, not the partner table; an error counts as no entry, which
	 * leads saveHotButton to insert.
	 */
	private boolean hasAppEntry(String appId) {

		Cursor c = null;
		try {

			c = context.getContentResolver().query(HotButtonContract.CONTENT_URI,
					new String[] { "_id" },
					"app_id=?", 
					new String[] { appId }, null);

			if (c != null && c.moveToFirst())
				return true;

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "HotButtonSourceModule",
						"exception while looking for push app partner");
			}
		} finally {
			if (c != null)
				c.close();
		}
		return false;

	}

	@Override
	public void onFetched(String link, String path) {
		// Matches on the link, so every row sharing that link gets the same local path, using the
		// values PingValues.createIconPathValues builds from path.
		ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
		ContentValues values = PingValues.createIconPathValues(path);
		opArray.add(ContentProviderOperation
				.newUpdate(HotButtonContract.CONTENT_URI)
				.withSelection("icon_link=?",
						new String[] { link }).withValues(values).build());
		applyOperations(opArray);
	}

	@Override
	public void onFailed(String linkAlias, String reason) {
		// linkAlias is the app id that fetchIconLinks passed to enqueue, so the counter is read
		// and written by app_id.
		Cursor c = null;
		int attempts = 0;
		try {

			c = context.getContentResolver().query(HotButtonContract.CONTENT_URI,
					new String[] { "download_attempts" },
					"app_id=?",
					new String[] { linkAlias }, null);

			if (c != null && c.moveToFirst()) {
				// A missing row or a read error leaves attempts at 0, so the update writes 1.
				attempts = c.getInt(0);
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "HotButtonSourceModule",
						"exception while fetching failure count: ", e);
			}
		} finally {
			if (c != null)
				c.close();
		}

		ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();

		ContentValues values = new ContentValues();
		// Read-then-write increment: 2 becomes 3, after which fetchIconLinks no longer selects the
		// row until a new link resets the counter.
		values.put("download_attempts", attempts + 1);

		opArray.add(ContentProviderOperation
				.newUpdate(HotButtonContract.CONTENT_URI)
				.withSelection("app_id=?",
						new String[] { linkAlias }).withValues(values).build());

		applyOperations(opArray);
	}

}
