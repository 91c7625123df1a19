/*
 * Handles clicks on the ProvWE screen by view id. The next button runs setupViews again. The
 * Outlook and sign-in buttons each start a follow-up activity for result with request code 102,
 * carrying over all of ProvWE's intent extras. Clicks on any other view are only logged.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.view.View;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.shared.Z7Logger;

class WorkClickListener implements View.OnClickListener {
  final ProvWE provWE;

  WorkClickListener(ProvWE provWE)
  {
    this.provWE = provWE;
  }

  public void onClick(View view)
  {
    Z7Logger.fine("ProvWE.onClick", view + "");
    switch (view.getId()) {
      
      case R.id.next_button: //Next button
          provWE.setupViews(true, provWE.getIntent().hasExtra("owa_only"));
          break;
        
      case R.id.owa: //Use outlook
      {
          // The eas extra picks ProvEasActivity over ProvOWA. The provider extra is written again
          // with a default of 0, so the target always receives a provider value.
          Class dest = provWE.getIntent().getBooleanExtra("eas", false) ? ProvEasActivity.class : ProvOWA.class;
          Intent intent = new Intent(provWE, dest);
          intent.putExtras(provWE.getIntent());
          intent.putExtra("provider", provWE.getIntent().getIntExtra("provider", 0));
          provWE.startActivityForResult(intent, 102);
          break;
      }

      case R.id.sign_in: //Sign in
      {
          Intent intent = new Intent(provWE.getApplicationContext(), ProvLogin.class);
          intent.putExtras(provWE.getIntent());
          // Sign-in goes to ProvLogin with connector true and owa false, overriding any extras of
          // those names copied from the incoming intent.
          intent.putExtra("connector", true);
          intent.putExtra("owa", false);
          provWE.startActivityForResult(intent, 102);
          break;
      }

      default:
          break;
    }
  }
}
