/*
 * Applies the platform security policy to the session only when none of the given accounts is a
 * legacy account. The check stops at the first account whose isLegacyAccount is true, and an empty
 * collection counts as having none.
 */
package com.pelvitec.Z7.service.eas.policies;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;

import java.util.Collection;
import java.util.Iterator;

public class PolicyUtils {

    public static void applyPolicy(final Collection accounts, final ClientContext session) {
        if (!anyItemEnabled(accounts)) {
            PolicyFactory.getInstance(session.getContext()).applyToAccount(session);
        }
    }

    private static boolean anyItemEnabled(final Collection accounts) {
        boolean hasItemEnabled = false;
        for (final Iterator it = accounts.iterator(); it.hasNext();) {
            // Every element must be a Z7Account, or this cast throws ClassCastException.
            final Z7Account target = (Z7Account) it.next();
            if (target.isLegacyAccount()) {
                hasItemEnabled = true;
                break;
            }
        }
        return hasItemEnabled;
    }
}
