package com.pelvitec.Z7.service.eas.policies;

import android.content.Context;
import android.os.Build;

/**
 * Factory to create security policies according to the platform used. 
 */
public class PolicyFactory {

    /**
     * Singleton instance for the security policy.
     */
    private static SecurityPolicy instance;
    
    /**
     * Flag that indicates if we are running on a Froyo version or later. 
     */
    public static final boolean FROYO_OR_LATER = Build.VERSION.SDK_INT > 7;
    
    /**
     * Creates a Security Policy object depending on the platform used
     * 
     * @param context, Android activity context.
     * 
     * @return a Security Policy object depending on the platform used
     */
    public static SecurityPolicy getInstance(final Context context) {
        // do we have an instance yet?...
        if (instance == null) {
            // nope, create it...
            instance = (FROYO_OR_LATER)
                            ? new FroyoSecurityPolicy(context) : (SecurityPolicy) new DefaultPolicy();
        }
        // The first context passed is kept for the life of the process. SDK_INT above 7 means API
        // level 8 (Froyo) or later.
        return instance;
    }  
}
