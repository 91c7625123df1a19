/*
 * Exposes EmailSearchProvider unchanged under a class in this package.
 */
package com.valrevio.Z7.app.emailsearch;

import com.pelvitec.Z7.app.emailsearch.EmailSearchProvider;

public class EmailSearchProviderImpl extends EmailSearchProvider {
}
