/*
 * Empty class with no members, state or behavior.
 */
package com.pelvitec.Z7.common;

public class Z7Marker {
}
