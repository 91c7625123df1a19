/*
 * Empty holder object with no state.
 */
package com.pelvitec.Z7.app.email;

class EmptyHolder {
	EmptyHolder() { }
}
