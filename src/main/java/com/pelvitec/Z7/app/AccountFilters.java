package com.pelvitec.Z7.app;

import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.account2.AccountService;

/**
 * Provides {@link AccountValidator} instances, including ones that accept or reject
 * every id.
 */
public final class AccountFilters
{
  /**
   * Looks up the validator of an account.
   * @param service
   *          The {@link AccountService} object to use in retrieving the account. May be null.
   * @param accountId
   *          The identifier of the account to look up.
   * @param fallback
   *          The {@link AccountValidator} to return when the service is null or the
   *          account is not found, for example {@link #ACCEPT_ALL} or {@link #REJECT_ALL}.
   * @return The account if it can be found, otherwise the fallback.
   */
  public final static AccountValidator resolveFilter (AccountService service, int accountId,
                                                      AccountValidator fallback)
  {
    // A null service skips the lookup and leads to the fallback.
    AccountValidator result = service != null 
                                               ? service.getSupportedFeatures (accountId) 
                                               : null;
    // An unknown account also gets the fallback, never null unless the fallback is null.
    return result != null 
                         ? result
                         : fallback;
  }
  

  /**
   * Shared validator that accepts every id.
   */
  public static final AccountValidator ACCEPT_ALL = new AcceptAllFilter ();
  
  /**
   * Shared validator that rejects every id.
   */
  public static final AccountValidator REJECT_ALL = new RejectAllFilter ();
}
