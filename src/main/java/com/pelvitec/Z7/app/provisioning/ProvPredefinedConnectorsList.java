/*
 * Connector list variant with exactly one connector, built from string and integer resources.
 * onCreate selects it at once and showConnectorList draws nothing, so the user never sees a list.
 * The next activity can be replaced through a resource, and cancelling that next step closes this
 * activity too.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.provisioning.Connector;

import java.util.ArrayList;
import java.util.List;

public class ProvPredefinedConnectorsList extends ProvConnectorsList
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Selection runs right after the superclass setup, with no user input.
		selectConnector(0L);
	}

	@Override
	protected void loadConnectors()
	{
	    Resources res = getResources();
	    
	    // Each load replaces the shared connector list with a new one holding only the
	    // resource-defined connector.
	    provisioningState.connectors = new ArrayList<Connector>(1);
	    provisioningState.connectors.add(new Connector(
	    		res.getString(R.string.client_connector_name), 
	    		res.getString(R.string.client_connector_brand), 
	    		Short.valueOf((short) res.getInteger(R.integer.client_connector_scope)),
	    		res.getInteger(R.integer.client_connector_ispType), 
	    		res.getString(R.string.client_connector_connectorId), 
	    		1, null, false, "", null, false));
	}

	@Override
	protected void showConnectorList(List connectors)
	{
		// Don't show anything.
	}
	
	@Override
	protected Class chooseNextActivity(boolean countrySelectorRequired)
	{
		Class nextActivity = super.chooseNextActivity(countrySelectorRequired);
		// The superclass's choice is passed in together with the predefined_connectors_list_next
		// resource.
		nextActivity = super.resolveNextActivity(
				R.string.predefined_connectors_list_next, nextActivity);
		return nextActivity;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The superclass handles the result first; a cancelled next step then finishes this
		// activity, since there is no list to return to.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Exit when the next step was cancelled
		if (resultCode == RESULT_CANCELED)
		{
			finish();
		}
	}
}
