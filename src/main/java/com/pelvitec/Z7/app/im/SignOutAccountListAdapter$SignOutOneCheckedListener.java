package com.pelvitec.Z7.app.im;

import android.widget.Button;
import android.widget.CompoundButton;

public final class SignOutAccountListAdapter$SignOutOneCheckedListener
  implements CompoundButton.OnCheckedChangeListener
{
  final SignOutAccountListAdapter outer;
  private SignOutAccountListAdapter listAdapter;

  public SignOutAccountListAdapter$SignOutOneCheckedListener(SignOutAccountListAdapter outer, SignOutAccountListAdapter listAdapter)
  {
    this.outer = outer;
    this.listAdapter = listAdapter;
  }

  /**
   * Records this row's state, then keeps the OK button (-1 is BUTTON_POSITIVE) and the ALL entry
   * in step with the rows.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    SignOutAccountListAdapter.access$600(this.listAdapter, buttonView, isChecked);

    Button okButton = this.outer.dialog.getButton(-1);

    // With one account there is no ALL row, so OK simply follows this box.
    if (this.listAdapter.getCount() <= 1) {
      okButton.setEnabled(isChecked);
      return;
    }
    if (isChecked)
      okButton.setEnabled(true);
    else
      okButton.setEnabled(this.outer.hasCheckedFrom(1));

    // Row 0 is checked exactly when rows 1 to the end are all checked. The redraw shows the
    // change.
    if (this.listAdapter.allCheckedFrom(1)) {
      SignOutAccountListAdapter.access$500(this.listAdapter, 0, true);
    }
    else {
      SignOutAccountListAdapter.access$500(this.listAdapter, 0, false);
    }

    this.listAdapter.notifyDataSetChanged();
  }
}
