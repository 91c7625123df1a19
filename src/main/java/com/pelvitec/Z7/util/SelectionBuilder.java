/*
 * Collects SQL selection clauses and their argument values, then joins the clauses with AND and
 * returns the arguments as an array for a query. Clauses are wrapped in parentheses so an OR
 * inside one stays grouped. Arguments fill '?' placeholders in the order added, so calls must add
 * clauses and arguments in the same order.
 */
package com.pelvitec.Z7.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building database queries. Provides methods for building multiple
 * selections that are AND'd together.
 */
public class SelectionBuilder {

    private List selections = new ArrayList();

    private List selectionArgs = new ArrayList();

    public void addSelection(String selection) {
        // Null or empty clauses are dropped.
        if (!TextUtils.isEmpty(selection)) {
            selections.add(selection);
        }
    }

    public void addSelectionWithArg(String selection, String selectionArg) {
        addSelection(selection);
        // The argument is recorded whether or not addSelection kept the clause.
        selectionArgs.add(selectionArg);
    }

    public void addSelectionWithArgs(String selection, String[] selectionArgs) {
        addSelection(selection);
        // A null array adds no arguments, but the clause is still kept.
        if (selectionArgs != null) {
            for (String selectionArg : selectionArgs) {
                this.selectionArgs.add(selectionArg);
            }
        }
    }

    public String buildSelection(){
        StringBuilder sb = new StringBuilder();
        for(String selection : (List<String>) this.selections) {
            if (!TextUtils.isEmpty(selection)) {
                // Append the operator for all but the first one in the list
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                // For "a=?" and "b=?" this builds "(a=?) AND (b=?)".
                sb.append('(').append(selection).append(')');
            }
        }
        // Null when no clause was kept, which a query takes as selecting all rows.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public String[] buildSelectionArgs() {
        // Returns an empty array, not null, when no arguments were added.
        String[] args = new String[selectionArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (String)selectionArgs.get(i);
        }
        return args;
    }
}
