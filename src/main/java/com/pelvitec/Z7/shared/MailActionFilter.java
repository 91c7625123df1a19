package com.pelvitec.Z7.shared;

import java.util.HashSet;
import java.util.Set;

public final class MailActionFilter {
    /**
     * Filled once in the static block. Matching is exact and case-sensitive, so "Reply" or
     * "reply_all" are rejected.
     */
    private static final Set ACTIONS = new HashSet();
    static {
        ACTIONS.add("compose");
        ACTIONS.add("reply");
        ACTIONS.add("reply-all");
        ACTIONS.add("move");
        ACTIONS.add("delete");
        ACTIONS.add("mark-read");
        ACTIONS.add("mark-unread");
        ACTIONS.add("forward");
        ACTIONS.add("html");
    }

    /**
     * Returns true if actionName is one of the known mail actions.
     *
     * @param actionName
     *            the action name to check
     * @return true if actionName is a known action
     */
    public static boolean isValidAction(String actionName) {
        // A null name returns false.
        return ACTIONS.contains(actionName);
    }



}
