/*
 * A supported-feature set under the "im" feature type; it keeps only entries that
 * SignInActionFilter.isInvisibleSignInAction accepts when loading or adding.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.SignInActionFilter;

public class ImFeatures extends SupportedFeatures 
{
  public ImFeatures(String namespace, ConfigStore store)
  {
    super(namespace, store);
  }

  @Override
  protected String featureType()
  {
    return "im";
  }
  @Override
  protected boolean isValidFeature(String a_feature)
  {
    return SignInActionFilter.isInvisibleSignInAction(a_feature);
  }
}
