/*
 * Copies the launching intent, redirects it to EmailFront and finishes, so search launches land in
 * the main email screen.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GlobalSearchActivity extends Activity {

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copying the intent keeps the action, data and extras of the request.
        Intent siIntent = new Intent(getIntent());
        siIntent.setClass(getApplicationContext(), EmailFront.class);
        startActivity(siIntent);
        finish();
    }

}
