/*
 * Lists contacts matching a search term from the launching intent, limited to one account.
 * onCreate reads the term and account id, builds a WHERE clause with buildSearchSelection, queries
 * the contacts provider and binds the cursor to a BuddySearchAdapter. An empty result swaps the
 * list for an empty-state message. The scroll state is recorded for isFlinging, and startChat
 * opens a chat for the row the shared cursor is on.
 */
package com.pelvitec.Z7.app.im;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.shared.Z7Logger;

public class BuddySearchResults extends Z7AppBaseActivity implements AbsListView.OnScrollListener {

	// Instance members
	// ============================================================================
	LayoutInflater inflater;
	private ListView resultList;
	private Cursor cursor;
	private CursorAdapter adapter;
	private int searchAccountId;
	/**
	 * Last state passed to onScrollStateChanged; 0 until the first call.
	 */
	private int scrollState;

	// Overrides
	// ============================================================================

	// Our creation function.
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Determine the action.
		Intent intent = getIntent();
		// Without the extra, the filter stays "" so the pattern becomes '%%', which matches every
		// row, and searchAccountId keeps its default 0.
		String filterText = "";
		if (intent.hasExtra("buddy_search")) {
			// Searching.
			filterText = intent.getStringExtra("buddy_search");			
			 searchAccountId = intent.getIntExtra("accountId", -1);			 
		}
		// Configure and draw the screen.
		setContentView(R.layout.im_buddy_search_list);

		// Wire-up the list view.
		resultList = (ListView) findViewById(R.id.searchResultList);
		inflater = getLayoutInflater();
		

		// Set the initial buddy list.
		String selection = buildSearchSelection(filterText);
		cursor = managedQuery(Contacts.contactsUri, ContactView.projection, selection, null,
				"presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");
		adapter = new BuddySearchAdapter(this, this, cursor);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new BuddySearchItemClickListener(this));
		resultList.setOnScrollListener(this);
		// With no matches the list is hidden and the empty-result text shown instead.
		if (cursor.getCount() ==0) {
			((TextView) findViewById(R.id.emptyResultList)).setVisibility(View.VISIBLE);	
			resultList.setVisibility(View.GONE);
		}
		
	}

	private String buildSearchSelection(String filterText) {
		StringBuilder clause= null;
		if (filterText != null) {

			//pad and escape for SQL
			String matchText ="%"+ filterText.toString() +"%";
			// sqlEscapeString wraps the pattern in single quotes and doubles embedded ones; "ann"
			// with account 3 gives " ( nickname LIKE '%ann%' OR username LIKE '%ann%' )  AND
			// account=3".
			matchText = DatabaseUtils.sqlEscapeString(matchText);

			clause = new StringBuilder();
			clause.append(" ( ");

			clause.append("nickname");
			clause.append(" LIKE ");
			clause.append(matchText);

			clause.append(" OR ");

			clause.append("username");
			clause.append(" LIKE ");
			clause.append(matchText);

			clause.append(" ) ");

			clause.append(" AND ");
			clause.append("account");
			clause.append("="+searchAccountId);
		}
		return clause.toString();
	}

	// Opens a chat with the contact at the cursor's current row.
	public void startChat(View view) {		
		// Reads the cursor's current position, not the view, so the cursor must already be on the
		// chosen row; column 0 is widened to long for the extra.
		int chatId = cursor.getInt(0);		
		Z7Logger.fine("BuddySearchResults", "startChat " + cursor.getString(2) + " id:"+chatId);
		Intent i = new Intent(this, NewChatActivity.class);
		i.putExtra("chatId", (long) chatId);
		startActivity(i);
	}

	// interface OnScrollListener
	// ============================================================================
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int oldState = this.scrollState;
		this.scrollState = scrollState;
	}

	/**
	 * True only when the last recorded state is a fling.
	 */
	public boolean isFlinging() {
		return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}


}
