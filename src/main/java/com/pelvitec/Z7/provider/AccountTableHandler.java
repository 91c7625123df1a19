package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.util.SelectionBuilder;

/**
 * <P>Handler for the ACCOUNTS table.  Essentially performs default behavior
 * (operate on the base table) but adds additional restriction by client id
 *
 */
class AccountTableHandler extends ClientOpHandler {

    AccountTableHandler(ClientConfigManager clientConfigManager,
            Context context) {
        super(clientConfigManager, context);      
    }

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        return super.delete(db, uri, selection, selectionArgs);
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Restricts selection to client id as necessary.
     */
    @Override
    protected SelectionBuilder buildSelection(
            Uri uri,
            String selection,
            String[] selectionArgs
    ) {
        SelectionBuilder builder = super.buildSelection(uri, selection,
                selectionArgs);

        // Restrict per client by default
        if (!session.isSelfCall()) {
            builder.addSelectionWithArg("client_id=?",
                Integer.toString(session.getCallingClientId()));
        }
        
        return builder;
    }

    @Override
    protected String getTableName() {
        return "accounts";
    }

    @Override
    protected String getTables() {
        return "accounts";
    }

    @Override
    protected String getSortOrder() {
        return "account_id" + " ASC";
    }

}
