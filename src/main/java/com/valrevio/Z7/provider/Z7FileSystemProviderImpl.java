/*
 * Exposes Z7FileSystemProvider unchanged under a class in this package.
 */
package com.valrevio.Z7.provider;

import com.pelvitec.Z7.provider.Z7FileSystemProvider;

public class Z7FileSystemProviderImpl extends Z7FileSystemProvider {
}
