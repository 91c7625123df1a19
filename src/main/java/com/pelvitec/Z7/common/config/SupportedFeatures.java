package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.common.account.AccountValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Accumulates supported features, read from and stored to a {@link ConfigStore}.
 */
public abstract class SupportedFeatures implements AccountValidator
{
  private String featuresKey;
  private String defaultFeaturesKey;
  // supported features
  private Set supportedFeatures = new HashSet();
  private ConfigStore store;
  
  /**
   * featureType is called from the base constructor, so overrides must not rely on subclass
   * fields.
   */
  protected abstract String featureType();
  protected abstract boolean isValidFeature(String a_feature);
  
  /**
   * ctor
   * @param namespace namespace of property
   * @param store {@link ConfigStore} 
   */
  public SupportedFeatures(String namespace, ConfigStore store)
  {
    this.store = store;
    final String feat = featureType();
    
    // With namespace "acct" and type "email", featuresKey is acct.supported_features.email and the
    // default key is supported_features.email.
    this.featuresKey = 
        (namespace != null && namespace.length() > 0 ? (namespace + ".") : "") 
        + "supported_features";
    this.defaultFeaturesKey = "supported_features";
    if (feat != null && feat.length() > 0)
    {
      // both keys are scoped by the feature type
      this.featuresKey += ("." + feat);
      this.defaultFeaturesKey += ("." + feat);
    }
    
    // fall back to the default key when the namespaced one is not set
    String features = (String) store.readSetting(new StringSetting(featuresKey), null);
    if (features == null)
    {
      features = (String) store.readSetting(new StringSetting(defaultFeaturesKey), null);
    }
    if (features != null && features.length() > 0)
    {
      loadFeatures(features);
    }
  }
  
  private void loadFeatures(String a_features)
  {
    // Duplicates collapse, so "a|b|a" yields {a, b}. Entries that fail isValidFeature are dropped.
    HashSet pipes = new HashSet(Arrays.asList(a_features.split("\\|")));
    for (Iterator it = pipes.iterator(); it.hasNext();)
    {
      String feature = (String) it.next();
      if (isValidFeature(feature))
        supportedFeatures.add(feature);
    }
  }
  
  /**
   * Adds a valid feature and stores the updated list if it was new.
   */
  public void addFeature(String a_feature)
  {
    if (isValidFeature(a_feature))
    {
      // Writes only when the feature is new. The stored string ends in a pipe, e.g. "a|b|", and
      // split ignores that trailing empty segment on reload.
      if (supportedFeatures.add(a_feature))
      {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = supportedFeatures.iterator(); it.hasNext();)
          sb.append((String) it.next()).append("|");
        store.writeSetting(new StringSetting(featuresKey), sb.toString());
      }
    }
  }
  
  @Override
  public boolean accept(String a_action)
  {
    // Accepts only features that were loaded or added and that passed isValidFeature.
    return supportedFeatures.contains(a_action);
  }
}
