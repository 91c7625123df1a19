/*
 * Declares an empty class with no members or behavior.
 */
package com.pelvitec.Z7.app.widget;

public class EmptyPlaceholder
{
}
