/*
 * Declares an empty class with no members or behaviour.
 */
package com.pelvitec.Z7.common.contact;

public class ContactsPlaceholder {
}
