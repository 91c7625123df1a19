/*
 * Lists the task types, each with a priority, a needsNetwork flag and a singleInstance flag.
 * Arguments left out default to priority 100, needsNetwork true and singleInstance false, so
 * LOGIN() is (100, true, false) and PING_REGISTER(false) is (100, false, false). A single int sets
 * only the priority, a single boolean sets needsNetwork, and two booleans set needsNetwork and
 * singleInstance. Lower priority values sort first in SDTask.compareWith.
 */
package com.pelvitec.Z7.service.task;

public enum SdTaskType
{
    /**
     * Priority 50 is below the default 100, so this type sorts ahead of default-priority types.
     */
    SUBMIT_PENDING(50),
    /**
     * 40 is the lowest priority of any type here, so this type sorts ahead of all others.
     */
    CHECK_FOR_UPDATES(40),
    SYNC_SEND_PENDING_CHANGES(90),
    RESOURCE_INFO_REQUEST(50),
    /**
     * Has no parentheses, which is the same as the no-argument form: (100, true, false).
     */
    CALENDER_UPDATE_WINDOW,
    ATTACHMENT(),
    CONTACT_SEARCH(true),
    GET_AVAILABLE_CONNECTORS(90),
    GET_MIGRATION_INFORMATION(),
    LOGIN(),
    CONTACT_SEND_ALL(),
    FOLDER_VIEW(),
    LOGOUT(),
    PENDING_FAILURE(),
    TIMEOUT(),
    SETTING_SYNC(),
    REQUEST_RESOURCE_INFO(),
    REQUEST_RESOURCE_DATA(),
    CHECK_FOR_UPGRADE(false),
    REFRESH_DATA(),
    /**
     * Uses the three-argument form: priority 90, no network needed, not single instance.
     */
    SEND_UPDATE_PROFILE(90, false, false),
    REGISTER_ENDPOINT(),
    LOOKUP_SERVICE(),
    ADD_ISP_SERVER(),
    SEND_MARKETING_MAIL(false),
    VALIDATE_URL(false),
    ATTACHMENT_DOWNLOAD(),
    /**
     * (true, true) means the type needs the network and is single-instance, at the default
     * priority of 100.
     */
    ATTACHMENT_DOWNLOAD_CHUNK(true, true),
    ATTACHMENT_DOWNLOAD_INFO(),
    ATTACHMENT_DOWNLOAD_CANCEL(),
    ATTACHMENT_UPLOAD_CHUNK(true, true),
    ATTACHMENT_UPLOAD_INFO(true, true),
    ATTACHMENT_UPLOAD_CANCEL(),
    ATTACHMENT_UPLOAD(),
    DOWNLOAD_MAIL_BODY(),
    SETTING_DISPLAY(),
    PENDING_MOVE(true, true),
    PENDING_CHANGE(true, true),
    PENDING_DELETE(true, true),
    PENDING_ADD(true, true),
    PRUNE_DATA(true),
    DOWNLOAD_NEXT_UPGRADE_PIECE(false),
    SCHEDULED_UPGRADE_CHECK(),
    HANDLE_CONTACT_CHANGE(true),
    HANDLE_EVENT_CHANGES(true),
    HANDLE_CALENDAR_CHANGES(true),
    HANDLE_MEETING_REQUEST_ACTION(true),
    ROLL_LOGS(), 
    ACTIVATE_SERVICE(true),

    EXTERNAL_SCHEDULER(),
    
    
    START_PROCESS_SYNC_DATA(),
    NOTIFY_UPLOAD_OBSERVERS_UPLOADED(true, true),
    NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED(true, true),
    PROCESS_SYNC_ITEM(),
    END_PROCESS_SYNC_DATA(),
    REMOVE_ACCOUNT_DATA(),

    LOG_SYSTEM_INFORMATION(),
    CLEAR_ATTACHMENTS_IN_PROGRESS(),
    SUBSCRIBE_FEED(),
    UNSUBSCRIBE_FEED(),
    PRUNE_FEED_ITEMS(),
    SEARCH_FEED(),
    PING_REGISTER(false),
    PING_UNREGISTER(false),
    LOGOUT_REMOVED_ACCOUNT(),
    RUNNABLE_TASK(),
    NACK_DETAILS(),
    EAS_VALIDATE_ACCOUNT(false),
    EAS_FOLDER_SYNC(true),
    EAS_SYNC_CONTENT(false),
    EAS_DOWNLOAD_POLICIES(false),
    EAS_ACKNOWLEDGE_POLICIES(false),
    EAS_SEND_EMAIL(true),
    EAS_FETCH_ITEM(false),
    EAS_SIMPLE_TASK(),
    EAS_CHAINED_TASK(),
    EAS_GAL_TASK(),
    EAS_DELAYED_PING_TASK(),
    REPORT_TRANSFER(false),
    PING_SEND_EMAIL_INVITE(),
	IAS_POLLING_START(true),
	IAS_POLLING_STOP(true);
    
    /**
     * SDTask copies this as each task's starting priority, and compareWith compares it before the
     * task's own priority.
     */
    public int priority;
    boolean needsNetwork;
    boolean singleInstance;

    
    SdTaskType(){
        this(100, true, false);
    }

    SdTaskType(boolean needsNetwork){
        this(100, needsNetwork, false);
    }
    
    SdTaskType(boolean needsNetwork, boolean singleInstance){
        this(100, needsNetwork, singleInstance);
    }
    
    SdTaskType(int priority){
        this(priority, true, false);
    }
    
    SdTaskType(int priority, boolean needsNetwork, boolean singleInstance){
        this.priority = priority;
        this.needsNetwork = needsNetwork;
        this.singleInstance = singleInstance;
    }
}
