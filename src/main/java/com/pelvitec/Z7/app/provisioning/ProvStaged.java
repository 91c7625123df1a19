/*
 * Shows a staged account invitation for the connector picked by the "provider" extra and lets the
 * user accept it or save it for later. onCreate finds the connector in the shared
 * provisioningState and its matching Invitation, fills a header and a body from string templates,
 * and wires the two buttons to listeners. runProgressTask either adds a fully staged account
 * straight through the syncer or forwards to ProvLogin. continueToLogin routes to ProvWE or
 * ProvLogin from the connector's flags. Every method re-reads the "provider" index, so that extra
 * and provisioningState.connectors must stay in step.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

public class ProvStaged extends ProvActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prov_staged);

		// Without a connectors list there is nothing to index, so the activity closes before it
		// reads any extras.
		if (provisioningState.connectors == null) {
			Z7Logger.severe("ProvStaged","connectors list not set. aboring.");
			finish();
			return;
		}

		// A missing "provider" extra falls back to index 0, the first connector.
		int index = getIntent().getIntExtra("provider", 0);
		Connector connector = provisioningState.connectors
				.get(index);
		Invitation invitation = provisioningState.findInvitation(connector);
		// Returns without finishing, so the layout stays up with its texts unfilled and its
		// buttons unwired.
		if (invitation == null) {
			Z7Logger.severe("ProvStaged","Couldn't retrieve staged account info for connector index "
					+ index);
			return;
		}

		// -1 is the default used when the caller passed no "other_id" string resource, which marks
		// a provider that is not an Other account.
		int otherId = getIntent().getIntExtra("other_id", -1);
		if (otherId == -1) {
			// non-Other providers keep the current connector name
			provisioningState.titleName = provisioningState.titleName;
		} else {
			// for Other account, we will include POP or IMAP in the
			// ProvSessionState
			provisioningState.titleName = getString(otherId);
		}

		String target = invitation.getUsername();
		if (TextUtils.isEmpty(target)) {
			Z7Logger.severe("ProvStaged","Couldn't retrieve username from staged account info");
			return;
		}

		// -- format the username, work email, work
		String desc = null;
		String workInfo = null;
		// workInfo depends on the invitation kind: the connector name, the OWA URL, or for MSN the
		// session's server name. Any other kind leaves it null, which selects the non-work
		// template.
		if (invitation.isConnector()) {
			workInfo = invitation.getConnectorName();
		} else if (invitation.isOwa()) {
			workInfo = invitation.getUrl();
		} else if (invitation.isMsn()) {
			workInfo = provisioningState.serverName;
		}
		if (workInfo == null || workInfo.length() <= 0) {
			desc = getString(R.string.invite_desc_non_work_info);
		} else {
			desc = getString(R.string.invite_desc_work_info);
		}

		// {0} always receives the username, and {1} receives the work info only when there is
		// some; the non-work template is only given the username.
		if (!TextUtils.isEmpty(workInfo)) {
			desc = desc.replace("{0}", target);
			desc = desc.replace("{1}", workInfo);

		} else {
			desc = desc.replace("{0}", target);
		}

		// Both body templates get the accept and save-for-later button labels substituted, so the
		// text names the buttons the user actually sees.
		String info = invitation.isFullyStaged() ? getString(R.string.invite_desc_options_fully_staged_credentials)
				: getString(R.string.invite_desc_options);

		info = info.replace("{0}", getString(R.string.button_accept));
		info = info.replace("{1}", getString(R.string.button_save_for_later));

		TextView header = (TextView) findViewById(R.id.staged_header);
		header.setText(desc);
		TextView body = (TextView) findViewById(R.id.staged_body);
		body.setText(info);

		Button finish = (Button) findViewById(R.id.staged_accept);
		finish.setOnClickListener(new ProvStagedFinishListener(this));

		Button next = (Button) findViewById(R.id.staged_defer);
		next.setOnClickListener(new ProvStagedNextListener(this));
	}

	/**
	 * Repeats onCreate's lookup instead of keeping the invitation, so it relies on the same index
	 * still finding an invitation.
	 */
	final void runProgressTask() {
		int index = getIntent().getIntExtra("provider", 0);
		Connector connector = provisioningState.connectors
				.get(index);
		Invitation invitation = provisioningState.findInvitation(connector);

		String username = invitation.getUsername();
		String email = invitation.getEmail();
		String connName = invitation.getConnectorName();
		String url = invitation.getUrl();

		// A fully staged invitation needs no login screen: the account is added at once from a
		// bundle of options read by the syncer.
		if (invitation.isFullyStaged()) {

			Z7Logger.info("ProvStaged","Adding fully staged account");
			Bundle options = new Bundle();
			options.putString("username", username);
			// fully staged invitations are added with an empty password
			options.putString("password", "");

			if (!TextUtils.isEmpty(email)) {
				options.putString("email", email);
			}
			if (connName.length() > 0) {
				options.putString("connector", connName);
			}

			if (url.length() > 0) {
				options.putString("url", url);
			}

			// Server name and position are added only when this layout contains the spinner;
			// otherwise those keys are absent from the bundle.
			Spinner spinner = (Spinner) findViewById(R.id.icon);
			if (spinner != null) {
				options.putString("server", (String) spinner.getSelectedItem());
				options.putInt("server_pos", spinner.getSelectedItemPosition());
			}
			options.putString("_connector", connector.getName());
			options.putInt("isp_type", connector.getType());
			options.putBoolean("ignore_cert", false);
			// The syncer reports the outcome of addAccount through ProvStagedResultCallback.
			options.putLong("stagedID", invitation.getStagedId());
			options.putInt("account_scope", connector.getPort()); // see Connector
															// for values of
															// specific
															// pre-defined
															// connectors

			accountManager.getSyncer().addAccount(options,
					new ProvStagedResultCallback(this));

		} else {
			// Otherwise credentials are still needed, so ProvLogin opens with every incoming extra
			// plus the staged details.
			Z7Logger.info("ProvStaged","Adding staged account");
			Intent principal = new Intent();
			// Copying the incoming extras carries "provider" and "other_id" forward; the putExtra
			// calls below overwrite any key of the same name.
			principal.putExtras(getIntent());

			// at this point index pointed to the active connector
			String connectorName = connector.getName();
			String serverName = connector.getServer();

			principal.setClass(this, ProvLogin.class);
			principal.putExtra("staged", true);
			principal.putExtra("username", username);

			// to retrieve Email based on invitation type
			if (invitation.isConnector()) {
				principal.putExtra("connector", true);
				principal.putExtra("connector_name", connName);
			} else if (invitation.isOwa()) {
				principal.putExtra("owa", true);
				principal.putExtra("url", url);
			}
			// MSN is detected from the connector's server name, ignoring case, and MSN usernames
			// double as the email address.
			if ("msn".equalsIgnoreCase(serverName)) {
				principal.putExtra("msn", true);
				// username are email addresses for MSN... not double entry.
				principal.putExtra("email", username);
			} else {
				principal.putExtra("email", email);
			}
			// Connector names starting with "Other" are POP or IMAP accounts: a name containing
			// "POP" picks the POP label, any other name the IMAP label.
			if (connectorName.startsWith("Other")) {
				principal.putExtra("other", true);
				principal.putExtra("other_id",
						connectorName.contains("POP") ? R.string.opi_page_lb_textpop
								: R.string.opi_page_lb_textimap);
			}
			principal.putExtra("provider", index);
			// Request code 102 is used for every activity this class starts.
			startActivityForResult(principal, 102);
			this.stopProgress();
		}
	}

	final void continueToLogin() {
		int index = getIntent().getIntExtra("provider", 0);
		Connector connector = provisioningState.connectors
				.get(index);
		Intent principal = new Intent();
		principal.putExtras(getIntent());

		// Supported connectors go to ProvWE when they or their first host are special, and to
		// ProvLogin otherwise.
		if (connector.isSupported()) {
			boolean owa = false;
			boolean owa_only = false;
			// A special connector is OWA-only. Otherwise only the first host's special flag is
			// consulted, so later hosts never switch the flow to OWA.
			if (connector.isSpecial()) {
				owa_only = true;
				owa = true;
			} else {
				List<Connector> hosts = connector.getHosts();
				if (hosts != null) {
					Connector host = hosts.get(0);
					if (host != null && host.isSpecial()) {
						owa = true;
					}
				}
			}

			if (owa) {
				principal.putExtra("owa", true);

				if (owa_only) {
					principal.putExtra("owa_only", true);
				}

				if (connector.isLegacy()) {
					principal.putExtra("eas", true);
				}

				// the work provisioning activity
				principal.setClass(this, ProvWE.class);
			} else {
				principal.setClass(this, ProvLogin.class);
				principal.putExtra("connector", true);
			}
		} else {
			// Unsupported connectors always go to ProvLogin. Here the MSN and Other flags come
			// from session state, not from the connector as they do in runProgressTask.
			principal.setClass(this, ProvLogin.class);
			if ("msn".equalsIgnoreCase(provisioningState.serverName)) {
				principal.putExtra("msn", true);
			}

			// we proceed to provision POP and IMAP accounts....
			if (!TextUtils.isEmpty(provisioningState.titleName)
					&& provisioningState.titleName.startsWith("Other")) {

				principal.putExtra("other", true);

				principal.putExtra(
						"other_id",
						provisioningState.titleName.contains("POP") ? R.string.opi_page_lb_textpop
								: R.string.opi_page_lb_textimap);
			}

		}
		principal.putExtra("provider", index);
		startActivityForResult(principal, 102);
		this.stopProgress();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleProvisioningMessage(Message msg) {
		Z7Logger.info("ProvStaged","ProvStaged.handleMessage "+msg);
		boolean rc = false;
		Bundle data = msg.getData();
		int result = data.getInt("result");

		// Only result 4 is treated as handled, and only message 98 acts on it. Even then it acts
		// only while this instance is the session's current activity, so an older instance does
		// not start ProvPost.
		if (result == 4) {
			rc = true;
			switch (msg.what) {
			case 98:
				if (provisioningState.activity == this) {
					Intent post = new Intent(this, ProvPost.class);

					post.putExtras(getIntent());
					// arg2 of the message carries the id of the newly added account.
					post.putExtra("account_id", msg.arg2);
					int index = getIntent().getIntExtra("provider", 0);
					post.putExtra("provider", index);
					post.putExtra("nickname", data.getString("nickname"));
					post.putExtra("_connector",
							provisioningState.titleName);

					startActivityForResult(post, 102);

					this.stopProgress();
				}
				break;
			default:
				break;
			}
		}

		// rc stays false only when the result is not 4; such failures are logged with their id and
		// nothing else happens.
		if (!rc) {
			int id = data.getInt("id");
			Z7Logger.finest("ProvStaged","Failed status id :" + id);

			Z7Logger.severe("ProvStaged","error id not yet handled. " + id);
		}
	}

}
