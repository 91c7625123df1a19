/*
 * Prompts for the password of an account whose contact search needs credentials, filling the
 * read-only user name and the description from intent extras. The next button hands the password
 * field and account id to ContactSearchReloginClickListener. The save-password checkbox is shown
 * only when "query_pw" is true, and its checked state comes from "allow_pw".
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

public class ContactSearchReloginActivity extends Z7AppBaseActivity {

	boolean reloginPending = false;
	/**
	 * Copied from the "token" extra and -1 when it is absent; ContactSearch.showRelogin sets no
	 * such extra.
	 */
	private int tokenId = 0;

    /**
     * ContactSearchHandler is built with this activity.
     */
    Handler handler = new ContactSearchHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_relogin);
		 appLockEnabled = true;
		Intent intent = this.getIntent();
		int cmd = intent.getIntExtra("token", -1);
		tokenId = cmd;
		int account_id = intent.getIntExtra("account_id", -1);
		boolean queryPassword = intent.getBooleanExtra("query_pw", false);
		boolean allowPasswordSave = intent.getBooleanExtra("allow_pw", false);
		String email = intent.getStringExtra("user_name");
		intent.getIntExtra("account_icon", android.R.drawable.ic_menu_info_details);
		
		TextView text;
		
		text = (TextView)this.findViewById(R.id.user_name);
		text.setText(email);
		// Shows the user name but keeps it from being edited.
		text.setEnabled(false);
		
		String account_name = intent.getStringExtra("account_name");
		if( account_name == null ) {
			account_name = "";
		}
		
		// Substitute the account name placeholder
		String message = this.getString(R.string.contact_search_password_required);
		// A message "Password for {0}" with account "Work" becomes "Password for Work"; a missing
		// account name puts an empty string in place of the placeholder.
		String target = "{0}";
		String replacement = account_name;
		String desc_view_text = message.replace(target, replacement);
		
		// Set the text of the description view
		TextView view = ((TextView) findViewById(R.id.desc));
		view.setText(desc_view_text);
		
		// text now refers to the password field, and this is the view the click listener receives.
		text = (TextView)this.findViewById(R.id.password);
		text.requestFocus();
		
		CheckBox savePwd = ((CheckBox) findViewById(R.id.save_pwd));
	    // "allow_pw" defaults to false, and showRelogin does not set it, so from that path the box
	    // starts unchecked.
	    savePwd.setVisibility(queryPassword ? View.VISIBLE : View.GONE);
	    savePwd.setChecked(allowPasswordSave);
	    
	    Button button = (Button)this.findViewById(R.id.next_button);
		View.OnClickListener next = new ContactSearchReloginClickListener(this, text, account_id);
		button.setOnClickListener(next);
	}
}
