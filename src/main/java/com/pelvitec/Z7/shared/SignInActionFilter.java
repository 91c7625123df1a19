/*
 * Recognises the invisible sign-in action by its exact name.
 */
package com.pelvitec.Z7.shared;

import java.util.HashSet;
import java.util.Set;

public final class SignInActionFilter {

    private static final Set SIGN_IN_ACTIONS = new HashSet();
    static {
        SIGN_IN_ACTIONS.add("invisible-sign-in");
    }

    public static boolean isInvisibleSignInAction(String actionName) {
        // Matching is exact and case-sensitive; null or any other name gives false.
        return SIGN_IN_ACTIONS.contains(actionName);
    }

}
