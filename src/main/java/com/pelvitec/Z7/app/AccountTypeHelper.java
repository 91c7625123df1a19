package com.pelvitec.Z7.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper for creating account types and account type keys. Manages the relation between
 * the two.
 */
public class AccountTypeHelper
{
    /**
     * Mapping of account type-keys and account types.
     */
    private static Map<String, String> mAccountTypes = new LinkedHashMap<String, String>(7);

    /**
     * Insertion order matters. "work" and "owa" both map to "com.valrevio.Z7.work", so the reverse
     * lookup of that type always gives "work".
     */
    static
    {
        // Standard account types
        mAccountTypes.put("yahoo", createAccountType("yahoo"));
        mAccountTypes.put("gmail", createAccountType("gmail"));
        mAccountTypes.put("msn", createAccountType("msn"));
        mAccountTypes.put("work", createAccountType("work"));
        mAccountTypes.put("owa", createAccountType("work"));
        mAccountTypes.put("eas", createAccountType("eas"));
        mAccountTypes.put("fb", createAccountType("fb"));
    }

    /**
     * Restrictive constructor
     */
    private AccountTypeHelper()
    {
    }

    /**
     * Returns the account-type key from a given account type.
     * 
     * @param accountType
     *            Account-type to retrieve the key for
     * @return Account-type key or NULL if none can be found
     */
    public static String getFromAccountType(String accountType)
    {
        // A linear scan in insertion order where the first matching key wins. An unknown or null
        // type returns null.
        for (Map.Entry<String, String> entry : mAccountTypes.entrySet())
        {
            if (entry.getValue().equals(accountType))
                return entry.getKey();
        }

        return null;
    }

    /**
     * Returns the account type for a given account-type key.
     * 
     * @param isp
     *            Account-type key
     * @return Account type for the given account-type key
     */
    public static String getAccountTypeForIsp(String isp)
    {
        // An unknown or null key returns null.
        return mAccountTypes.get(isp);
    }

    /**
     * Creates an account type from a key.
     * 
     * @param isp
     *            Account-type key
     * @return Account type
     */
    private static String createAccountType(String isp)
    {
        // For example, "gmail" becomes "com.valrevio.Z7.gmail".
        return "com.valrevio.Z7." + isp;
    }
}
