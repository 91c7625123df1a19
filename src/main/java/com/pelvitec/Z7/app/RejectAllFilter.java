/*
 * Validator that rejects every id passed to it, whatever its value.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.common.account.AccountValidator;

final class RejectAllFilter
    implements AccountValidator 
{
  public boolean accept (String cPlusId)
  {
    return false;
  }
  
}
