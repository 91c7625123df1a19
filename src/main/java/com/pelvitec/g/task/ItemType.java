/*
 * Lists four item categories: folders, contacts, calendar and email.
 */
package com.pelvitec.g.task;

public enum ItemType {
	Folders,
	Contacts,
	Calendar,
	Email
}
