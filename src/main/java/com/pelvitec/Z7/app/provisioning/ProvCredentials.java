package com.pelvitec.Z7.app.provisioning;

/**
 * Plain holder for user name, password, domain and email address. All fields start null, and setters accept null.
 */
public class ProvCredentials
{
  private String password;
  private String domain;
  private String userName;
  private String email;

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getPassword() {
    return this.password;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomain() {
    return this.domain;
  }

  public String getUserName() {
    return this.userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getEmail() {
    return this.email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
