/*
 * A supported-feature set under the "email" feature type; it keeps only entries that
 * MailActionFilter.isValidAction accepts when loading or adding.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.MailActionFilter;

public class EmailFeatures extends SupportedFeatures 
{
  public EmailFeatures(String namespace, ConfigStore store)
  {
    super(namespace, store);
  }

  @Override
  protected String featureType()
  {
    return "email";
  }
  @Override
  protected boolean isValidFeature(String a_feature)
  {
    return MailActionFilter.isValidAction(a_feature);
  }
}
