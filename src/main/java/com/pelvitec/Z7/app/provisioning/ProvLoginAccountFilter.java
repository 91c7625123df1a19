package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.common.account.AccountValidator;

/**
 * Account filter that defers to the login's connector.
 */
class ProvLoginAccountFilter implements AccountValidator {
  final ProvLogin login;

  ProvLoginAccountFilter(ProvLogin login) {
    this.login = login;
  }

  /** Check if the account satisfies the given criteria. */
  @Override
  public boolean accept(String email) {
    // The email is ignored; acceptance rests entirely on the connector.
    return login.connector.isEnabled();
  }
}
