package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Loads a cursor off the UI thread and delivers it to the adapter or to its own source.
 */
class CursorQueryTask extends AsyncTask {
	CursorSource source;
	final Z7CursorAdapter adapter;
	
	
	CursorQueryTask(Z7CursorAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	protected Object doInBackground(Object ... args) {
		return loadCursor(args);
	}
	
	protected Cursor loadCursor(Object ... args) {
		// first argument is the cursor source
		source = (CursorSource) args[0];
		// the second argument, if present, is the extra duration in ms used for artificial delay
		if(args.length > 1) {
			// args[1] must be a Long, or the cast throws.
			long delay = (Long)args[1];
			try {
				Thread.sleep(delay);
			}
			catch(InterruptedException e) { }
		}
		
		return source.load();
	}
	
	
	@Override
	protected void onPostExecute(Object result) {
		deliverCursor((Cursor)result);
	}
	
	protected void deliverCursor(Cursor cursor) {
		// A pending request is served by one follow-up task on the same source, delayed 3000 ms.
		adapter.queryRunning = false;
		// This is a reference comparison. Only the adapter's current source replaces the adapter's
		// cursor.
		if(source == adapter.cursorSource)
			adapter.changeCursor(cursor);
		else
			source.release(cursor);
		
		// check if another cursor is pending
		if(adapter.queryPending) {
			// also add artificial delay to next request
			adapter.queryRunning = true;
			new CursorQueryTask(adapter).execute(source, Long.valueOf(3000L));
			adapter.queryPending = false;
		}
	}
}
