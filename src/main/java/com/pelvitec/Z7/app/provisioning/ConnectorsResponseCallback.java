package com.pelvitec.Z7.app.provisioning;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;

import java.util.ArrayList;
import java.util.List;

class ConnectorsResponseCallback implements Callback {

	final SubmitCallback parent;

	ConnectorsResponseCallback(SubmitCallback submitCallback) {
		this.parent = submitCallback;
	}

	@Override
	public void onResult(Object result) {
		applyResponse((ConnectorsResponse) result);
	}
	
	public void applyResponse(final ConnectorsResponse resp) {
		// Only acts while message 50 is pending, so a response arriving after the timeout or after
		// validation cancelled it is dropped.
		if (parent.owner.handler.hasMessages(50)) {
			parent.owner.handler.removeMessages(50);
	
			if (resp != null) {
				final ArrayList alternates = resp.getAlternates();
				final List services = resp.getConnectors();
				
				parent.owner.provisioningState.connectors = services;
				parent.owner.provisioningState.invitations = alternates;
				parent.owner.expandIndex = -1;
				
				// Legacy hosts go in just before their parent, walking hosts forwards so they
				// keep their order; i advances past each insert so svc stays at i. The first
				// connector with flags >= 2 marks where the expand node goes.
				for (int i = 0; i < services.size(); ++i) {
					Connector svc = (Connector) services.get(i);
					if (svc.hasHosts()) {
						List hosts = svc.getHosts();
						for (int j = 0; j < hosts.size(); ++j) {
							
							Connector host = (Connector) hosts.get(j);

							if (host.isLegacy()) {
								services.add(i, host);
								++i;
							}
						}
					}
					
					if (svc.getFlags() >= 2) {
						parent.owner.expandIndex = i;
						break;
					}
					
				}
				
				// With no flagged connector, expandIndex equals the list size and no expand node
				// is added.
				if (parent.owner.expandIndex == -1) {
					parent.owner.expandIndex = services.size();
				} else {

					int moreTextId = parent.owner.provisioningState.isIm()? R.string.more_im_providers: R.string.general_more_choices_text;
					// insert the expand node
					final Connector exp = new Connector(parent.owner.getString(moreTextId));
					services.add(parent.owner.expandIndex, exp);
				}				
				parent.owner.showConnectors();
			}
		}	
	}
	
}
