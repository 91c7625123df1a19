/*
 * Two constants, FORCED and DEPENDENCY, with no fields or behaviour of their own.
 */
package com.pelvitec.Z7.app.preferences;

public enum LockRequirement
{
    FORCED,
    DEPENDENCY;
}
