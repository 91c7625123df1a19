/*
 * Shows an upgrade screen with a button: onCreate loads the store page URL from a string resource,
 * with a built-in fallback, and openUpgradeUrl opens a URL in a view intent.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import com.valrevio.Z7.R;

public class ForceUpgradeEmailFront extends Activity
{
	private Button upgradeButton = null;
	String upgradeUrl = null;
	
	// Opens the given store URL (if any) and closes the upgrade screen.
	static void openUpgradeUrl(ForceUpgradeEmailFront front, String url)
	{
		if (url != null) {
			Uri uri = Uri.parse(url);
			front.startActivity(new Intent("android.intent.action.VIEW", uri));
		}
		// Finishes even when url is null, so the screen closes whether or not a page was opened.
		front.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.hotmail_force_upgrade_screen);
		
		upgradeUrl = getString(R.string.google_play_outlook_url);
		// An empty resource value falls back to the fixed URL, so upgradeUrl is never empty after
		// onCreate.
		if (TextUtils.isEmpty(upgradeUrl)) {
			upgradeUrl ="https://play.google.com/store/apps/details?id=com.outlook.Z7";
		}

		
		upgradeButton = (Button)findViewById(R.id.hotmail_upgrade_btn);
		upgradeButton.setOnClickListener(new UpgradeClickListener(this));
		
	}
	

}
