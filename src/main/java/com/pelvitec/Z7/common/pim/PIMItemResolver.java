package com.pelvitec.Z7.common.pim;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.EmailExtras;

/**
 * Helper class simplifying one-step query access of {@link EmailData}.
 * 
 */
public class PIMItemResolver {
	private final static String TAG = "PIMItemResolver";
	
	/**
	 * The two placeholders take the account ID, then the folder ID, in the order queryFolder
	 * builds its parameters.
	 */
	private static final String WHERE = "account_id=? AND folder_id=?";

	/**
	 * The second placeholder receives the special folder ID, which queryFolder passes in the
	 * folder position.
	 */
	private static final String SPECIAL_FOLDER_ID_WHERE = "emails.account_id=? AND special_id=?";
	

	/**
	 * Load an {@link EmailData} with the given ID from the given context,
	 * which should be the backend of the "pim" content provider.
	 * 
	 * @param context
	 *            The context of the calling <code>Activity</code>.
	 * @param emailId
	 *            The ID of the email to load.
	 * @return The {@link EmailData} containing the requested email.
	 */
	public static EmailData getEmail( Context context, long emailId ) {
		// Never returns null: a missing row throws RuntimeException. Closing the cursor after
		// construction is fine because EmailDataImpl copies its columns eagerly.
		final ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = null;

		try {
			Uri uri = ContentUris.withAppendedId( Emails.emailsUri, emailId );
			cursor = contentResolver.query( uri, EmailDataImpl.PROJECTION
					, null, null, null );
			if ( cursor.moveToFirst() ) {
				return new EmailDataImpl( cursor, context );
			}

			throw new RuntimeException( "Couldn't find email by id " + emailId );
		} finally {
			if ( cursor != null ) cursor.close();
		}
	}

	
	/**
	 * Get a cursor with emails for all accounts.
	 * 
	 * <p>
	 * It is the caller's responsibility to close the cursors if and when.
	 * 
	 * @param cursorFactory
	 *            An object, which can provide a cursor ("managed" or
	 *            not) for a give path, query, ect. Most probably the calling
	 *            component is an <code>Activity</code>, where the
	 *            <i>managedQuery</i> method gets called.
	 * @return A cursor with unified emails.
	 * @see CursorFactory
	 */
	public static Cursor unifiedEmails( CursorFactory cursorFactory ) {
		// Uses the full PROJECTION, newest first. The caller owns the returned cursor.
		return cursorFactory.query( Emails.unifiedEmailsUri
				, EmailDataImpl.PROJECTION, null, null
				, "delivery_time DESC" );
	}


	/**
	 * Returns a cursor containing all emails from all accounts where the body
	 * or the subject contains the searchString
	 * 
	 * @param activity
	 * @param searchString
	 *            A string to filter the results (can be null)
	 * @param orderWhere
	 *            The sort order
	 * @return A managed cursor with the matching emails.
	 */
	public static Cursor unifiedEmails(Activity activity, String searchString, String orderWhere) {
		// A null search string gives no selection, so every unified e-mail is returned. No
		// selection arguments are needed because the search text is inlined as escaped SQL
		// literals.
		String searchDBquery = null;
		
		if (searchString!=null){
			searchDBquery = getSearchQueryParameters(searchString);
		}
		
		return activity.managedQuery(Emails.unifiedEmailsUri,
				EmailDataImpl.PROJECTION, searchDBquery, null,
				orderWhere);
	}

	/**
	 * Get a cursor with emails for all accounts.
	 * 
	 * <p>
	 * It is the caller's responsibility to close the cursors if and when.
	 * 
	 * @param cursorFactory
	 *            An object, which can provide a cursor ("managed" or
	 *            not) for a give path, query, ect. Most probably the calling
	 *            component is an <code>Activity</code>, where the
	 *            <i>managedQuery</i> method gets called.
	 * @param accountId
	 *            The account ID of the {@link EmailData} objects to query.
	 * @param folderId
	 *            The folder to query emails from.
	 * @return A cursor containing all emails of the given account.
	 * @see CursorFactory
	 */
	public static Cursor emails( CursorFactory cursorFactory, int accountId, int folderId ) {
		// Only the two placeholders of WHERE are bound; the ints are passed as decimal strings.
		final String[] PARAMS = new String[] { 
			Long.toString( accountId ),
			Long.toString( folderId ) 
		};
		
		final String WHERE = "account_id= ? AND folder_id= ?";
		
		
		return cursorFactory.query( Emails.emailsUri
				, EmailDataImpl.PROJECTION, WHERE, PARAMS
				, "delivery_time DESC" );
	}

	
	
	/**
	 * Get a cursor with emails for the given special folder.
	 * 
	 * This is the same as emailsFromFolder, except it queries the Unified Inbox content URI
	 * and filters by the special folder ID.
	 * 
	 * <p>
	 * It is the caller's responsibility to close the cursors if and when.
	 * 
	 * @param cursorFactory
	 *            An object, which can provide a cursor ("managed" or
	 *            not) for a give path, query, ect. Most probably the calling
	 *            component is an <code>Activity</code>, where the
	 *            <i>managedQuery</i> method gets called.
	 * @param accountId
	 *            The account ID of the {@link EmailData} objects to query.
	 * @param specialFolderId
	 *            The id of the special folder where the emails should be fetched
	 * @param searchString
	 *            A string to filter the results (can be null)
	 * @param orderWhere
	 *            The sort order
	 *            
	 * @return A cursor with emails for the special folder.
	 * @see CursorFactory
	 * 
	 */	
	public static Cursor emailsFromSpecialFolder( CursorFactory cursorFactory, long accountId, int specialFolderId, String searchString, String orderWhere ){
		return queryFolder( cursorFactory, Emails.unifiedEmailsUri, SPECIAL_FOLDER_ID_WHERE, accountId, specialFolderId, searchString, orderWhere);
	}

	/**
	 * Get a cursor with emails for the given folder.
	 * 
	 * This uses the {@link Emails#emailsUri} content URI.  Only emails for 
	 * the given account and folder are included.  To query a special folder, 
	 * use {@link #emailsFromSpecialFolder(CursorFactory, long, int, String, String)} instead.
	 * 
	 * <p>
	 * It is the caller's responsibility to close the cursors if and when.
	 * 
	 * @param cursorFactory
	 *            An object, which can provide a cursor ("managed" or
	 *            not) for a give path, query, ect.
	 * @param accountId
	 *            The account ID of the {@link EmailData} objects to query.
	 * @param folderId
	 *            The folder to query emails from.
	 * @param searchString
	 *            A string to filter the results on (can be null)
	 * @param orderWhere
	 *            The sort order
	 * @return A cursor with emails of the given account.
	 * @see CursorFactory
	 */
	public static Cursor emailsFromFolder( CursorFactory cursorFactory, long accountId, int folderId, 
			String searchString, String orderWhere ) {
		return queryFolder( cursorFactory, Emails.emailsUri, WHERE, accountId, folderId, searchString, orderWhere );
	}	
		
	private static Cursor queryFolder( CursorFactory cursorFactory, Uri uri, String where, long accountId, int folderId, String searchString, String orderWhere ) {
		final String[] PARAMS = new String[] { 
			String.valueOf( accountId ),
			String.valueOf( folderId )
		};

		// The search text is inlined rather than bound, so PARAMS always stays at two entries to
		// match the two placeholders.
		String searchDBquery = where;
		if (searchString!=null){
			searchDBquery = getSearchQuery(where, searchString);
		}
		
		final Cursor cursor = cursorFactory.query( uri, EmailDataImpl.PROJECTION, searchDBquery, PARAMS
				, orderWhere);
				
		return cursor;
	}
	
	/**
	 * Returns a full search query, combining the base query with the search condition
	 * @param baseWhere the base query
	 * @param searchString
	 * @return the combined query
	 */
	private static String getSearchQuery(String baseWhere, String searchString){
		StringBuilder query = new StringBuilder();

		// The parentheses are required because the search condition contains OR. Without them, "a
		// AND b AND body LIKE x OR subject LIKE x" would also match rows from other accounts and
		// folders.
		if (baseWhere != null) {
			query.append(baseWhere).append(" AND (");
		}

		query.append(getSearchQueryParameters(searchString));

		if (baseWhere != null) {
			query.append(')');
		}
		return query.toString();		
	}
	
	/**
	 * Returns a query matching the search string in the body or the subject
	 * @param searchString
	 * @return the search condition
	 */
	private static String getSearchQueryParameters(String searchString){
		// For example, "abc" gives body like '%abc%' OR subject like '%abc%'. Quotes are escaped,
		// but % and _ inside the search string still act as LIKE wildcards.
		String searchDBfilter = "%"+searchString+"%"; 
		StringBuilder query = new StringBuilder();
		query.append("body").append(" like ");
		DatabaseUtils.appendEscapedSQLString(query, searchDBfilter);
		query.append(" OR ").append("subject").append(" like ");
		DatabaseUtils.appendEscapedSQLString(query, searchDBfilter);		
		
		return query.toString();
	}
	
	/**
	 * Attempt to load the value associated with <code>key</code> in the e-mail with the given email id.
	 * 
	 * @param cursorFactory The factory used to query the e-mail extras.
	 * @param emailId The email id.
	 * @param key The key identifying the value to load.
	 * @param defValue The value to return if there is no match.
	 * @return The value matching <code>key</code>, or <code>defValue</code> if no match. 
	 */
	public static String getEmailExtra(CursorFactory cursorFactory, long emailId, String key, String defValue) {

		// Only the first matching row is used. A null cursor or no match returns defValue. This
		// method closes its own cursor, unlike the cursor-returning queries above.
		String where = "email_id=? AND key=?";
		String[] params  = new String[] {String.valueOf(emailId), key};
		String[] projection = new String[] { "value" };

		Cursor c = cursorFactory.query(
				EmailExtras.emailExtrasUri,
				projection, where, params, null
		);

		if (c != null) {
			try {
				if (c.moveToNext())
					return c.getString(0); 
			} finally {
				c.close();
			}
		}
		return defValue;
	}
}
