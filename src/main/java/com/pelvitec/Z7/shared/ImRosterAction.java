package com.pelvitec.Z7.shared;

/**
 * Constants have no explicit codes. Any use of ordinal() depends on this declaration order.
 */
public enum ImRosterAction {
    /** Approve someone's subscription request - allow him to see our IM presence. */
    IM_ROSTER_APPROVE_SUBSCRIPTION,
    /** Decline someone's subscription request - deny him to see our IM presence. */
    IM_ROSTER_DECLINE_SUBSCRIPTION,
    /** Request someone's authorization to see his IM presence. */
    IM_ROSTER_REQUEST_SUBSCRIPTION,
    /** Block someone from personal conversations / getting presence updates from us */
    IM_ROSTER_BLOCK,
    /** Unblock someone from personal conversations / getting presence updates from us */
    IM_ROSTER_UNBLOCK,
    /** Remove someone from local roster and cancel any subscriptions. */
    IM_ROSTER_REMOVE_CONTACT,
    /** Leave group/nickname conversation */
    IM_ROSTER_END_CONVERSATION
}
