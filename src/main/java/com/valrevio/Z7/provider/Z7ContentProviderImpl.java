/*
 * Exposes Z7ContentProvider unchanged under a class in this package.
 */
package com.valrevio.Z7.provider;

import com.pelvitec.Z7.provider.Z7ContentProvider;

public class Z7ContentProviderImpl extends Z7ContentProvider {

}
