/*
 * Chooses a FeatureVerifier for an account and folder type, falling back to a caller-supplied
 * default.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.account.FeatureVerifier;

public final class FeatureVerifierHelper
{
    public static final FeatureVerifier DEFAULT_FEATURE_ENABLED = new FeatureVerifier()
    {
        public boolean isFeatureSupported(String name)
        {
            return true;
        }
    };

    public static final FeatureVerifier DEFAULT_FEATURE_DISABLED = new FeatureVerifier()
    {
        public boolean isFeatureSupported(String name)
        {
            return false;
        }
    };

    /**
     * A null account or a null verifier both yield def; e.g. passing null with
     * DEFAULT_FEATURE_DISABLED gives a verifier that answers false for every name.
     */
    public static final FeatureVerifier getFeatureVerifier(ClientAccount account, int folderType, FeatureVerifier def)
    {
        FeatureVerifier fv = null;
        if (account != null)
        {
            fv = account.getFeatureVerifier(folderType);
        }

        return fv == null ? def : fv;
    }
}
