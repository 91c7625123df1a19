/*
 * Forwards resource add and remove events as one broadcast intent through the engine host's intent
 * sender. The intent carries the resource id and a flag that is true for an added resource and
 * false for a removed one.
 */
package com.pelvitec.contact;

import android.content.Intent;

import com.pelvitec.Z7.common.resources.ResourceId;

class ResourceEventNotifier implements ResourceObserver
{
    final ClientContext engine;

    public ResourceEventNotifier(ClientContext engine)
    {
        this.engine = engine;
    }

    @Override
    public void onResourceAdded(ResourceId resId)
    {
        broadcastResource(resId, true);
    }

    @Override
    public void onResourceRemoved(ResourceId resId)
    {
        broadcastResource(resId, false);
    }

    private void broadcastResource(ResourceId resId, boolean resourceStored)
    {
        Intent intent = new Intent("com.valrevio.Z7.RESOURCE_DOWNLOADED");

        intent.putExtra("resource_id", resId);
        intent.putExtra("resource_stored", resourceStored);

        engine.host.getIntentSender().send(intent, 0);
    }
}
