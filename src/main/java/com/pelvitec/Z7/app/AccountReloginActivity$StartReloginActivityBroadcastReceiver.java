package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountReloginActivity$StartReloginActivityBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The incoming intent is reused so its extras carry over. NEW_TASK is needed to start an
		// activity from a receiver's context.
		if ("com.valrevio.Z7.action.RELOGIN_ACCOUNT".equals(intent.getAction()))
		{
		    intent.setClass(context, AccountReloginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
		}
	}
}
