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

  public void setPassword(String paramString)
  {
    this.password = paramString;
  }

  public String getPassword() {
    return this.password;
  }

  public void setDomain(String paramString) {
    this.domain = paramString;
  }

  public String getDomain() {
    return this.domain;
  }

  public String getUserName() {
    return this.userName;
  }

  public void setUserName(String paramString) {
    this.userName = paramString;
  }

  public String getEmail() {
    return this.email;
  }

  public void setEmail(String paramString) {
    this.email = paramString;
  }
}
