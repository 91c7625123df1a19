/*
 * Maps FeedEntry records into MigratedAccountInfo objects by copying each tagged field into the
 * matching setter. parseMigratedAccounts walks a list and hands each element through
 * parseMigratedAccount to buildMigratedAccountInfo. All per-field mapping therefore lives in that
 * one method.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.MigratedAccountInfo;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class MigratedAccountParser {
    
    public static MigratedAccountInfo parseMigratedAccount(final FeedEntry entry) {
        return MigratedAccountParser.buildMigratedAccountInfo(entry);
    }    

    /**
     * The list must be non-null and hold only FeedEntry elements. A null list throws
     * NullPointerException, and an element of another type throws ClassCastException.
     */
    public static List<MigratedAccountInfo> parseMigratedAccounts(final List entriesList) {
            List<MigratedAccountInfo> migratedAccounts = new ArrayList<MigratedAccountInfo>();
            
            for (Object o : entriesList) {
                FeedEntry entry = (FeedEntry) o;
                
                MigratedAccountInfo migratedAccount = MigratedAccountParser.parseMigratedAccount(entry);
                migratedAccounts.add(migratedAccount);
            }    
            return migratedAccounts;
     }

     /**
      * Builds a new object for each entry. Absent numeric tags default to 0 and absent boolean
      * tags to false, except tag 13 (calendar sync), which defaults to true.
      */
     private static MigratedAccountInfo buildMigratedAccountInfo(final FeedEntry entry) {
            final MigratedAccountInfo migratedAccount = new MigratedAccountInfo();
            
            // String fields have no default here, so whatever getString returns for a missing tag
            // is stored as is.
            migratedAccount.setEmail(entry.getString(23));
            migratedAccount.setAccountType(entry.getInt(1, 0));
            migratedAccount.setUsername(entry.getString(4));
            migratedAccount.setSecure(entry.getBoolean(3, false));
            entry.getString(28);
            migratedAccount.setOutgoingServer(entry.getString(2));
            migratedAccount.setIncomingServer(entry.getString(5));
            migratedAccount.setIncomingPort(entry.getInt(6, 0));
            migratedAccount.setAllowInsecure(entry.getBoolean(7, false));
            migratedAccount.setPassword(entry.getString(8));
            migratedAccount.setRetryCount(entry.getInt(9, 0));
            migratedAccount.setNotify(entry.getBoolean(10, false));
            migratedAccount.setSyncContacts(entry.getBoolean(11, false));
            migratedAccount.setDomain(entry.getString(12));
            migratedAccount.setSyncCalendar(entry.getBoolean(13, true));
            migratedAccount.setToken(entry.getString(26));
            migratedAccount.setClientId(entry.getString(25));
            migratedAccount.setClientSecret(entry.getString(27));
            migratedAccount.setMaxMessages(entry.getInt(16, 0));
            migratedAccount.setPageSize(entry.getInt(17, 0));
            migratedAccount.setTimeout(entry.getInt(18, 0));
            // The folder list is passed through exactly as getList returns it, so it may be null
            // when tag 19 is absent.
            migratedAccount.setFolders(entry.getList(19));
            migratedAccount.setActive(entry.getBoolean(14, false));
            migratedAccount.setPriority(entry.getInt(20, 0));
            migratedAccount.setVersion(entry.getInt(21, 0));
            migratedAccount.setDeleteOnServer(entry.getBoolean(15, false));
            migratedAccount.setRetention(entry.getInt(22, 0));            
            
            return migratedAccount;
     }
}
