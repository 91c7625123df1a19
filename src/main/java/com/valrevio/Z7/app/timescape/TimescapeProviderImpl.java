/*
 * Exposes TimescapeProvider unchanged under a class in this package.
 */
package com.valrevio.Z7.app.timescape;

import com.pelvitec.Z7.app.timescape.TimescapeProvider;

public class TimescapeProviderImpl extends TimescapeProvider {
}
