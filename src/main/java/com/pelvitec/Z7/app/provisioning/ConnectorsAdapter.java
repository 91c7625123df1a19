/*
 * Feeds the connector list to a ListView, inflating a new row or reusing a recycled one through
 * its view holder. Each row's icon comes from the owner's string resources, keyed by server id
 * with the name as fallback. Its title gets an invitation note when the owner's provisioning state
 * has an invitation for that connector.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.provisioning.Connector;

import java.util.List;

class ConnectorsAdapter extends BaseAdapter {
	
	final ProvConnectorsList owner;
	
    private LayoutInflater inflater;
    private List connectors;
    private int offset;
    
    public ConnectorsAdapter(ProvConnectorsList provConnectorsList, Context context, List svcs, int offset) {
        inflater = LayoutInflater.from(context);
        this.owner = provConnectorsList;
        this.connectors = svcs;
        this.offset = offset;
    }
    
    @Override
	public int getCount() {
		return connectors.size();
	}
	@Override
	public Object getItem(int i) {
		return i;
	}
	
	@Override
	public long getItemId(int position) {
		// With offset 0 the id equals the position; otherwise it is offset + position - 1, so
		// offset 5 maps position 0 to id 4.
		return (offset == 0)? position: offset + position - 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		ConnectorViewHolder holder;
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.provisioning_item, null);
			holder = new ConnectorViewHolder(this);
			holder.titleView = (TextView)view.findViewById(R.id.text);
			holder.iconView = (ImageView)view.findViewById(R.id.icon);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ConnectorViewHolder)view.getTag();
		}
				
		Connector connector = (Connector)connectors.get(position);
		String id = null;
		
		String name = connector.getName();
		id = connector.getServer();
		if (id == null) {
			id = name;
		}
		
		// Every supported connector uses the "work" icon key in place of its server or name.
		if (connector.isSupported()) {
			id = "work";
		}
		
		if (!owner.provisioningState.isIm()) {
			holder.iconView.setImageResource(owner.stringResources.getProviderIcon(id));
		} else {
			holder.iconView.setImageResource(owner.stringResources.getProviderIcon(id));
		}
		String title = name;
		if (owner.provisioningState.hasInvitation(connector)) {
			String fmt = owner.getString(R.string.available_services_service_has_invitation);
			// Each "{0}" in the format string is replaced by the connector name.
			title = fmt.replace("{0}", name);
		}

		holder.titleView.setText(title);
		return view;
	}
	

}
