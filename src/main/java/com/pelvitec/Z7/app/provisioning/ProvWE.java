/*
 * Work-email provisioning screen: it chooses between two layouts and routes every button that
 * exists in the chosen layout to one shared WorkClickListener.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valrevio.Z7.R;

public class ProvWE extends ProvActivity {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// OWA mode depends only on whether the "owa_only" extra is present, not on its value.
		this.setupViews(false, getIntent().hasExtra("owa_only"));
	}

	void setupViews(boolean select, boolean owa) {
		// prov_work is used only when neither select nor owa is set.
		setContentView(!select && !owa ? R.layout.prov_work
				: R.layout.prov_work_select);

		// In OWA mode the sign-in button is hidden, though it still receives the listener below.
		if (owa) {
			Button button = (Button) findViewById(R.id.sign_in);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
		}

		Button button = (Button) findViewById(R.id.sign_in);
		if (button != null) {
			button.setOnClickListener(workClickListener);
		}

		button = (Button) findViewById(R.id.owa);
		if (button != null) {
			button.setOnClickListener(workClickListener);
			button.requestFocus();
		}

		button = (Button) findViewById(R.id.next_button);
		if (button != null) {
			button.setOnClickListener(workClickListener);
		}
	}

	/**
	 * Field initializers run at construction, before onCreate, so the listener exists when
	 * setupViews wires it.
	 */
	protected View.OnClickListener workClickListener = new WorkClickListener(this);
}
