/*
 * Serves folder rows. Queries read folders inner-joined with account_client_view on the account
 * id, through the join projection map, ordered by _id ascending. Writes go to the folders table
 * alone.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

class FolderOperationHandler extends ReadRegisteredWriteSelfOperationHandler {
	FolderOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
		super(clientConfigurationManager, context);
	}

	@Override
	protected String getModificationsTableName() {
		return "folders";
	}

	@Override
	protected Map<String, String> getQueryProjectionMap() {
		return Z7Tables.sFoldersAccountsJoinProjectionMap;
	}

	@Override
	protected String getQueryTableName() {
		// Because of the inner join, a folder with no matching account_client_view row is not
		// returned.
		return "folders INNER JOIN account_client_view ON (folders.account_id=account_client_view.account_id_in_view)";
	}

	@Override
	protected String getDefaultSortOrder() {
		return "_id ASC"; 
	}
}
