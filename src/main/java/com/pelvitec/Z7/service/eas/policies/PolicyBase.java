package com.pelvitec.Z7.service.eas.policies;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.provision.ProvisionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base Class to inherit from for Policy classes
 */
public abstract class PolicyBase implements SecurityPolicy {

    /**
     * Combined result used when no account carries a policy, or when none sets an expiration time
     * or IRM.
     */
    static final ProvisionData EMPTY_POLICY =
            new ProvisionData(0, 0, 0, 0, false);

    /**
     * One cached combined policy for all accounts, guarded by this object's lock.
     */
    private ProvisionData cachedPolicy = null; 
    PolicyBase() {}
    
    /**
     * Returns the EAS accounts of the session whose status is not 5.
     * 
     * @param session
     * 
     * @return the EAS accounts of the session whose status is not 5.
     */
    protected List collectAccounts(final ClientContext session) {
        // Initialize.
        final List accounts = new ArrayList();
        
        // Get all accounts of the session and add the EAS ones to the list.
        final Collection allAccounts = session.getAccountList().getAccounts();
        
        // Accounts with status 5 and accounts that are not EasAccount are skipped. The result may
        // be empty.
        for (final Iterator it = allAccounts.iterator(); it.hasNext();) {
            final Z7Account z7Account = (Z7Account) it.next();
            if (z7Account.status != 5 &&
                   (z7Account instanceof EasAccount)) {
                accounts.add(z7Account);
            }
        }
        
        return accounts;
    }
    
    /**
     * A non-null target always forces a recompute that includes it, and the result replaces the
     * cache. A null target reuses the cache, computing it only when empty.
     */
    public synchronized ProvisionData getPolicy(final EasAccount target,
            final ClientContext context) {
        if ((cachedPolicy == null) || (target != null)) {
            cachedPolicy = computePolicy(target, context);
        }
        return cachedPolicy;
    }
    
    /**
     * The cache is shared, so any accountId clears it and the next getPolicy recomputes.
     */
    public synchronized void invalidate(final long accountId) {
        cachedPolicy = null;    
    }

    /**
     * Combines the policies of the EAS accounts and the given target into one.
     * 
     * @param target
     * 
     * @return the combined policy, or the empty policy if no account has one.
     */
    private ProvisionData computePolicy(final EasAccount target, final ClientContext context) {
        // compute policy for "other" accounts.
        int minAle = Integer.MAX_VALUE;
        // Min fields start high and max fields start low, so the first policy seen sets them.
        int minWin = Integer.MAX_VALUE;
        int maxFailedAttempt = Integer.MIN_VALUE;
        int maxExpirationTime = Integer.MIN_VALUE;
        boolean isIrmEnabled = false;
        boolean hasPolicy = false;
        final List others = collectAccounts(context);
        if (target != null) {
            // If the target is already in the session list it is counted twice. Min and max make
            // that harmless.
            others.add(target);
        }
        if (others != null) {
            for (final Iterator it = others.iterator(); it.hasNext();) {
                final EasAccount account = (EasAccount) it.next();
                final ProvisionData policy = account.getAccountPreferences().loadPolicy();
                if (policy != null) {
                    maxFailedAttempt =
                        Math.max(policy.getMaxFailedAttempts(), maxFailedAttempt);
                    maxExpirationTime =
                        Math.max(policy.getMaxExpirationTime(), maxExpirationTime);
                    // Zero or negative values mean unset and never lower the minimum. Example:
                    // A(4, 30, 5, 0) and B(8, 0, 10, 15) combine to (8, 30, 5, 15, IRM if either
                    // has it).
                    if (policy.getMinAle() > 0) {
                        minAle = Math.min(policy.getMinAle(), minAle);
                    }
                    if (policy.getMinWin() > 0) {
                        minWin = Math.min(policy.getMinWin(), minWin);
                    }
                    isIrmEnabled |= policy.isIrmEnabled();
                    hasPolicy = true;
                }
            }
        }
        // calculate combined policy....
        ProvisionData result = null;
        
        if (hasPolicy) {
            // When every policy has expiration 0 and none enables IRM, the other limits are
            // dropped.
            if (maxExpirationTime == 0 && !isIrmEnabled) {
                result = EMPTY_POLICY;
            } else {
                // reset the values no account has set ...
                if (maxFailedAttempt == Integer.MIN_VALUE) {
                    // Any field still at its starting value was set by no account and becomes 0.
                    maxFailedAttempt = 0;
                }
                if (maxExpirationTime == Integer.MIN_VALUE) {
                    maxExpirationTime = 0;
                }
                if (minAle == Integer.MAX_VALUE) {
                    minAle = 0;
                }
                if (minWin == Integer.MAX_VALUE) {
                    minWin = 0;
                }
                result = new ProvisionData(maxFailedAttempt,
                    maxExpirationTime, minAle, minWin, isIrmEnabled);
            }
        } else {
            result = EMPTY_POLICY;
        }
        return result;
    }
}
