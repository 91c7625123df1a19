/*
 * Contract for looking up an account's deleted calendar event by its sync uid.
 */
package com.pelvitec.Z7.service.eas.dao;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.sync.CalendarItem;

public interface DeletedEventFinder
{
    CalendarItem findDeletedEvent(Z7Account account, String uid);
}
