/*
 * Provides the sync adapter service and one nested subclass per account provider and data kind.
 * None of them adds behaviour, so each binds the same SyncAdapter created in Z7SyncAdapterService.
 * The separate class names let each be declared as its own service. Whether contacts or calendar
 * are synced is decided per request from the authority passed to onPerformSync, not by which class
 * was bound.
 */
package com.pelvitec.Z7.adapter;

public class SyncAdapterService extends com.pelvitec.Z7.adapter.Z7SyncAdapterService {

	public static class GmailContactsSyncAdapterService extends SyncAdapterService {}
	public static class YahooContactsSyncAdapterService extends SyncAdapterService {}
	public static class MsnContactsSyncAdapterService extends SyncAdapterService {}

	public static class GmailCalendarSyncAdapterService extends SyncAdapterService {}
	public static class GmailCalendarSyncAdapterService2 extends SyncAdapterService {}
	public static class YahooCalendarSyncAdapterService extends SyncAdapterService {}
	public static class YahooCalendarSyncAdapterService2 extends SyncAdapterService {}

	public static class MsnCalendarSyncAdapterService extends SyncAdapterService {}

	public static class WorkContactsSyncAdapterService extends SyncAdapterService {}
	public static class WorkEasContactsSyncAdapterService extends SyncAdapterService {}

	public static class WorkCalendarSyncAdapterService extends SyncAdapterService {}
	public static class WorkCalendarSyncAdapterService2 extends SyncAdapterService {}
	public static class WorkEasCalendarSyncAdapterService extends SyncAdapterService {}
	public static class WorkEasCalendarSyncAdapterService2 extends SyncAdapterService {}

	public static class FacebookContactsSyncAdapterService extends SyncAdapterService {}
	public static class FacebookCalendarSyncAdapterService extends SyncAdapterService {}

	public static class FacebookCalendarSyncAdapterService2 extends SyncAdapterService {}
}
