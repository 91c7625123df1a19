/*
 * Runs content-provider queries over stored emails and looks up single extra values attached to an
 * email. Public methods choose a URI and projection, bind account and folder ids as selection
 * arguments, and can add a body-or-subject LIKE search from buildSearchClause, which
 * appendSearchClause wraps. Query cursors are returned open to the caller; getEmailPropertyValue
 * closes its own cursor and returns a plain string.
 */
package com.pelvitec.Z7.common.pim;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.EmailExtras;
import com.pelvitec.Z7.common.contract.Emails;

public class EmailQueries {
    /**
     * Returns all emails ordered by descending date
     */
    public static Cursor queryAllEmails(final ContentQueryProvider resolver) {
        return resolver.query(Emails.unifiedEmailsUri, EmailDataImpl.PROJECTION_WITH_BODY, null, null, "delivery_time DESC");
    }

    /**
     * A null query leaves the selection null, so the whole unified view comes back in the given
     * sort order; managedQuery lets the activity handle the cursor's lifecycle.
     */
    public static Cursor searchEmails(Activity activity, String query, String sort) {
        String selection = null;
        if (query != null) {
            selection = buildSearchClause(query);
        }
        return activity.managedQuery(Emails.unifiedEmailsUri, EmailDataImpl.PROJECTION, selection, null, sort);
    }

    public static Cursor queryFolderEmails(final ContentQueryProvider resolver, int accountId, int folderId) {
        String[] args = new String[] { Long.toString(accountId), Long.toString(folderId) };

        return resolver.query(Emails.emailsUri, EmailDataImpl.PROJECTION_WITH_BODY,
                "account_id= ? AND folder_id= ?", args, "delivery_time DESC");
    }

    public static Cursor queryAccountEmails(ContentQueryProvider resolver, long accountId,
            int folderId, String filterQuery, String sortOrder) {

        // Filters the unified view on the table-qualified emails.account_id and binds folderId to
        // special_id rather than folder_id.
        return queryEmailsWithSearch(resolver, Emails.unifiedEmailsUri, "emails.account_id=? AND special_id=?",
                accountId, folderId, filterQuery, sortOrder);
    }

    public static Cursor queryFolderEmailsFiltered(ContentQueryProvider resolver, long accountId,
            int folderId, String filterQuery, String sortOrder) {

        return queryEmailsWithSearch(resolver, Emails.emailsUri, "account_id=? AND folder_id=?",
                accountId, folderId, filterQuery, sortOrder);
    }

    private static Cursor queryEmailsWithSearch(final ContentQueryProvider resolver, Uri contentUri, String clause,
            long accountId, int folderId, String filterQuery, String sortOrder) {

        String[] selectionArgs = new String[] {
                String.valueOf(accountId),
                String.valueOf(folderId)
        };

        // Both ids are bound even without a filter, because each caller's base clause has exactly
        // two placeholders.
        String selection = clause;
        if (filterQuery != null) {
            selection = appendSearchClause(clause, filterQuery);
        }

        return resolver.query(contentUri, EmailDataImpl.PROJECTION, selection, selectionArgs, sortOrder);
    }

    private static String appendSearchClause(String selection, String query) {
        StringBuilder queryBuilder = new StringBuilder();
        // The parentheses matter because SQL AND binds tighter than OR. For the clause
        // account_id=? AND folder_id=? and the query x, the result is account_id=? AND folder_id=?
        // AND (body like '%x%' OR subject like '%x%'). Without them, a subject match from any
        // account would pass the filter.
        if (selection != null) {
            queryBuilder.append(selection).append(" AND (");
        }
        queryBuilder.append(buildSearchClause(query));
        if (selection != null) {
            queryBuilder.append(')');
        }

        return queryBuilder.toString();
    }

    // Matches the query text anywhere in the body or the subject.
    private static String buildSearchClause(String query) {
        // appendEscapedSQLString quotes the pattern and doubles single quotes. The query it's
        // becomes body like '%it''s%' OR subject like '%it''s%', so it cannot end the literal
        // early.
        String queryText = "%" + query + "%";
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("body").append(" like ");
        DatabaseUtils.appendEscapedSQLString(queryBuilder, queryText);
        queryBuilder.append(" OR ").append("subject").append(" like ");
        DatabaseUtils.appendEscapedSQLString(queryBuilder, queryText);

        return queryBuilder.toString();
    }

    public static String getEmailPropertyValue(ContentQueryProvider resolver, long emailId, String key, String defaultValue) {
        String value = defaultValue;
        String[] selectionArgs = new String[] {
                String.valueOf(emailId), key
        };
        String[] projection = new String[] { "value" };
        Cursor c = resolver.query(EmailExtras.emailExtrasUri, projection,
                "email_id=? AND key=?", selectionArgs, null);

        if (c != null) {
            try {
                // Only the first row is read. With no matching row or a null cursor the default is
                // returned, while a stored null value comes back as null.
                if (c.moveToNext()) {
                    value = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return value;
    }
}
