/*
 * Maps dbprefs rows onto URIs. Path segments 1 to 3 carry the account id, the category and the
 * key. Inserts merge these segments into the values and add a client_id. Selections turn each
 * segment into an equality condition, plus a client_id condition except for the "Defaults"
 * category. Both queries and writes use the dbprefs table, ordered by key descending.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.util.WhereBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbPrefsOperationHandler extends AllowRegisteredOrSelfOperationHandler{

	protected DbPrefsOperationHandler(
			ClientConfigurationManager clientConfigurationManager, Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected ContentValues addCustomValuesForInsert(Uri uri,
			ContentValues values) {
		// URI-derived columns overwrite any same-named values the caller passed.
		values.putAll(parseContentValuesFromUri(uri));
		
		Integer accountId = values.getAsInteger("account_id");
		
		// For path [p, 5, net, k], account_id "5" is read as 5, so the client of account 5 is
		// used. A missing or non-positive account falls back to getClientId(uri).
		int clientId = accountId != null && accountId > 0 ? findClientIdForInsertion(accountId, uri) : getClientId(uri);
		
		// The client id is stored as a string.
		values.put("client_id", String.valueOf(clientId));
		
		return values;
	}

	@Override
	protected ContentValues addCustomValuesForUpdate(Uri uri,
			ContentValues values) {
		// Updates add no URI-derived values.
		return values;
	} 

	@Override
	protected WhereBuilder combineUriInfoToSelection(Uri uri, String selection,
			String[] selectionArgs) {
		WhereBuilder whereBuilder = new WhereBuilder();
		
		ContentValues uriCv = parseContentValuesFromUri(uri);
		
		for (Iterator<Map.Entry<String, Object>> i = uriCv.valueSet().iterator(); i.hasNext(); ){
			Map.Entry<String, Object> entry = i.next();
			
			// Each URI segment value becomes a bound "column=?" condition.
			whereBuilder.addCondition(entry.getKey()+"=?", entry.getValue().toString());
		}
		
		String category = uriCv.getAsString("category");
		
		// DbPrefsDefaultValues writes its rows with client_id 0 and category "Defaults". Skipping
		// the client filter lets those rows match for any client.
		if(!"Defaults".equals(category)){
			Integer accountId = uriCv.getAsInteger("account_id");
			// A null account id uses the URI's client. Account 0 also falls back to the URI's
			// client through findClientIdForInsertion, and any other account uses that account's
			// client.
			int clientId = accountId == null ? getClientId(uri) : findClientIdForInsertion(accountId, uri);
			whereBuilder.addCondition("client_id=?", String.valueOf(clientId));
		}
		
		return whereBuilder;
	}

	@Override
	protected String getDefaultSortOrder() {
		return "key DESC";
	}

	@Override
	protected String getModificationsTableName() {
		return "dbprefs";
	}

	@Override
	protected String getQueryTableName() {
		return "dbprefs";
	}

	@Override
	protected String getQueryWhere() {
		return null;
	}
	
	private ContentValues parseContentValuesFromUri(Uri uri) {
		List<String>uriPath = uri.getPathSegments();
		ContentValues cv = new ContentValues();
		
		// Segment 0 is ignored. A path [p, 3, Defaults, net.retry_interval] yields account_id 3,
		// category Defaults and key net.retry_interval, while shorter paths simply give fewer
		// columns.
		if(uriPath.size()>1){
			String accountId = uriPath.get(1);
			cv.put("account_id", accountId);
		}
		if(uriPath.size()>2){
			String category = uriPath.get(2);
			cv.put("category", category);
		}
		if(uriPath.size() > 3){
			String key = Uri.decode(uriPath.get(3));
			cv.put("key", key);
		}
		
		return cv;
	}
	
	private int findClientIdForInsertion(int accountId, Uri uri) {
		// Account 0 is treated as having no account, so the URI's client is used.
		return (accountId == 0) ? getClientId(uri) : mClientConfigurationManager.getClientIdOfAccount(accountId);
	}
}
