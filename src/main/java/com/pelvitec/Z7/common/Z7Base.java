/*
 * Empty subclass that carries the inherited ContactFields members into this package.
 */
package com.pelvitec.Z7.common;

import com.pelvitec.constants.ContactFields;

public class Z7Base extends ContactFields {
}
