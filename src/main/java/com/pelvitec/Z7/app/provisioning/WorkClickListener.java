package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.view.View;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Routes clicks on the work-account screen. Both launches use request code 102.
 */
class WorkClickListener implements View.OnClickListener {
  final ProvWE provWE;

  WorkClickListener(ProvWE paramProvWE)
  {
    this.provWE = paramProvWE;
  }

  public void onClick(View paramView)
  {
    Z7Logger.fine("ProvWE.onClick", paramView + "");
    switch (paramView.getId()) {
      
      case R.id.next_button: //Next button
          // Passes only whether an owa_only extra is present. Its value is not read.
          provWE.setupViews(true, provWE.getIntent().hasExtra("owa_only"));
          break;
        
      case R.id.owa: //Use outlook
      {
          // The eas flag chooses the activity. When provider is absent, it defaults to 0.
          Class dest = provWE.getIntent().getBooleanExtra("eas", false) ? ProvEasActivity.class : ProvOWA.class;
          Intent i = new Intent(provWE, dest);
          i.putExtras(provWE.getIntent());
          i.putExtra("provider", provWE.getIntent().getIntExtra("provider", 0));
          provWE.startActivityForResult(i, 102);
          break;
      }

      case R.id.sign_in: //Sign in
      {
          Intent i = new Intent(provWE.getApplicationContext(), ProvLogin.class);
          // putExtra runs after putExtras, so connector and owa override any copied values.
          i.putExtras(provWE.getIntent());
          i.putExtra("connector", true);
          i.putExtra("owa", false);
          provWE.startActivityForResult(i, 102);
          break;
      }

      default:
          break;
    }
  }
}
