package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.List;

/**
 * Adapter for the sign-out dialog's account list, one check box per row. With more than one
 * account, row 0 is an "ALL" row whose box drives every other row. The checked array is the source
 * of truth, because rows are rebuilt from it on every getView.
 */
public class SignOutAccountListAdapter extends BaseAdapter {

    private List accounts;
    private boolean[] checked;
    private Context context;
    private SignOutOneCheckedListener oneCheckedListener;
    private ResourceHelper iconResolver;
    AlertDialog dialog;

    /**
     * Null arguments are rejected. The checked array is sized once here, so the account list must
     * keep that size for the adapter's lifetime.
     */
    public SignOutAccountListAdapter(Context context, List accounts, AlertDialog dialog) {
        if (context == null || accounts == null || dialog == null)
            throw new RuntimeException("SignOutAccountListAdapter does not accept null values.");

        this.context = context;
        this.accounts = accounts;
        this.dialog = dialog;
        this.oneCheckedListener = new SignOutOneCheckedListener(this, this);
        // create a boolean array for saving checkbox' selection
        this.checked = new boolean[this.accounts.size()];
        this.iconResolver = new ResourceHelper(this.context.getResources());
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int index) {
        checkIndex(index);

        return accounts.get(index);
    }

    @Override
    public long getItemId(int index) {
        checkIndex(index);

        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        checkIndex(position);

        // convertView is ignored and a fresh row is inflated each time, so every row gets new
        // listeners for its current position.
        View view = inflateItemView(parent);
        return fillItemView(view, position, parent);
    }

    /**
     * Throws for any index at or beyond the account count.
     */
    private void checkIndex(int index) {
        if (index > accounts.size() - 1) {
            throw new RuntimeException(index + " is outsize that account arr!");
        }
    }

    private View fillItemView(View view, int position, ViewGroup parent) {
        TextView nameView = (TextView) view.findViewById(R.id.im_signout_account_list_item_text);
        ImageView iconView = (ImageView) view.findViewById(R.id.im_signout_account_list_item_icon);
        CheckBox cb = (CheckBox) view.findViewById(R.id.im_signout_account_list_item_checkbox);

        // restore checkbox selection from local data
        cb.setChecked(this.checked[position]);
        // The tag carries the row position so the shared listener knows which entry to update.
        cb.setTag(new Integer(position));
        // set listener for CheckBox
        // check number of accounts and adjust UI for current position
        if (position == 0 && accounts.size() > 1) {
            // hide account icon for "ALL" account item
            iconView.setVisibility(View.GONE);
            // Listeners are attached only after the restored state is set, so restoring a row does
            // not fire them.
            cb.setOnCheckedChangeListener(new SignOutAllCheckedListener(this, this));
        } else {
            cb.setOnCheckedChangeListener(oneCheckedListener);
            iconView.setImageResource(iconResolver.getProviderIconLarge(((AccountItem) accounts
                    .get(position)).getProviderId()));
        }
        nameView.setText(((AccountItem) accounts.get(position)).getDisplayName());

        View.OnClickListener toggler = new CheckBoxToggleListener(this, cb);
        view.setOnClickListener(toggler);
        return view;
    }

    private View inflateItemView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.im_signout_account_list_item, null);
    }

    //save the state of the item when it's status changed
    private void setItemChecked(View view, boolean isChecked) {
        // The position comes from the tag set in fillItemView. Negative values are ignored.
        Integer position = (Integer) view.getTag();
        if (position.intValue() >= 0)
            this.checked[position.intValue()] = isChecked;
    }

    /**
     * Starts at 1 because the "ALL" row's own entry is set through setItemChecked.
     */
    private void setAllChecked(boolean isChecked) {
        // set the initial state of all other items from "ALL" item status
        for (int i = 1; i < this.checked.length; i++)
            this.checked[i] = isChecked;
    }

    /**
     * Returns true if any entry from idx to the end is checked. Returns false when idx is past the
     * end.
     */
    final boolean hasCheckedFrom(int idx) {
        for (int i = idx; i < this.checked.length; i++)
            if (this.checked[i])
                return true;

        return false;
    }

    private void setChecked(int idx, boolean value) {
        checkIndex(idx);
        this.checked[idx] = value;
    }

    /**
     * Returns true if every entry from idx onward is checked. Also returns true for an empty
     * range, e.g. idx 1 with a single account.
     */
    final boolean allCheckedFrom(int idx) {
        for (int i = idx; i < this.checked.length; i++)
            if (!this.checked[i])
                return false;

        return true;
    }

    public boolean isChecked(int index) {
        checkIndex(index);
        return this.checked[index];
    }

    /**
     * This may be confusing, but if you think about it you'll ge it.
     * The all checked listener is fired from an checked listener that
     * is attached to the first item in a list adapter.
     * So it will be fired from the adapter and assuming that the adapter
     * is first defined and then the listener is attached from it, the
     * listener will have access to the outer class (adapter) like so.
     *
     */
    public static final class SignOutAllCheckedListener implements CompoundButton.OnCheckedChangeListener {

        final SignOutAccountListAdapter outer;
        private SignOutAccountListAdapter listAdapter;

        public SignOutAllCheckedListener(SignOutAccountListAdapter outer,SignOutAccountListAdapter listAdapter) {
            this.outer = outer;
            this.listAdapter = listAdapter;
        }

        /**
         * Records the ALL row's state and copies it to every other row. The list is redrawn because
         * other rows read their boxes from the array only in getView. OK is enabled only while ALL is
         * checked.
         */
        @Override
        public void onCheckedChanged(final CompoundButton check, final boolean selected) {        
            listAdapter.setItemChecked(check, selected);
            listAdapter.setAllChecked(selected);
            listAdapter.notifyDataSetChanged();
            outer.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selected);
        }

    }

    public static final class SignOutOneCheckedListener
      implements CompoundButton.OnCheckedChangeListener
    {
      final SignOutAccountListAdapter outer;
      private SignOutAccountListAdapter listAdapter;

      public SignOutOneCheckedListener(SignOutAccountListAdapter outer, SignOutAccountListAdapter listAdapter)
      {
        this.outer = outer;
        this.listAdapter = listAdapter;
      }

      /**
       * Records this row's state, then keeps the OK button and the ALL entry
       * in step with the rows.
       */
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        this.listAdapter.setItemChecked(buttonView, isChecked);

        Button okButton = this.outer.dialog.getButton(AlertDialog.BUTTON_POSITIVE);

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
          this.listAdapter.setChecked(0, true);
        }
        else {
          this.listAdapter.setChecked(0, false);
        }

        this.listAdapter.notifyDataSetChanged();
      }
    }
}
