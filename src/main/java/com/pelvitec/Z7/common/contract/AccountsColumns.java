/*
 * Column type for accounts; it declares nothing beyond BaseProviderColumns.
 */
package com.pelvitec.Z7.common.contract;

public interface AccountsColumns extends BaseProviderColumns
{
}
