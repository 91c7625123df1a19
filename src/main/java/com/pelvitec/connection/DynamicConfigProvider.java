/*
 * Supplies the interval of dynamicConfigTrigger: each getValue() call reads the owner's current
 * dynamicConfigManager.getUpdatePeriod().
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class DynamicConfigProvider implements ValueSupplier
{
    final ClientConnectionManager owner;

    DynamicConfigProvider( ClientConnectionManager owner )
    {
        this.owner = owner;
    }

    @Override
    public Object getValue()
    {
        return this.getConfigValue();
    }

    public Long getConfigValue()
    {
        return owner.dynamicConfigManager.getUpdatePeriod();
    }
}
