/*
 * Backs a checklist of accounts to pause or resume. One boolean per account is kept in
 * checkedStates, seeded from each account's paused state, and rows are rebuilt on every getView
 * call. When there is more than one account, row 0 acts as an "all" toggle. Checking or unchecking
 * it copies its state to every other row, and changing any other row checks row 0 only when every
 * row from 1 on is checked. The listeners write into checkedStates and call notifyDataSetChanged,
 * so the list redraws from the array.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.im.AccountItem;

import java.util.List;

public class PauseAccountListAdapter extends BaseAdapter {

    private List accounts;
    /**
     * Indexed like accounts and sized once in the constructor, so the list must keep that size
     * afterwards.
     */
    private boolean checkedStates[];
    private Context context;
    private ResourceHelper iconResolver;
    private OneCheckedListener oneCheckedListener;

    public PauseAccountListAdapter(Context context, List accounts) {
        if ((context == null) || (accounts == null)) {
            throw new RuntimeException("SignOutAccountListAdapter does not accept null values.");
        }
        this.context = context;
        this.accounts = accounts;
        oneCheckedListener = new OneCheckedListener(this, this);

        checkedStates = new boolean[this.accounts.size()];
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = ((AccountItem)accounts.get(i)).isPaused();
        }

        iconResolver = new ResourceHelper(context.getResources());
    }

    public int getCount() {
        return accounts.size();
    }

    public Object getItem(int position) {
        checkPosition(position);
        return accounts.get(position);
    }

    public long getItemId(int position) {
        checkPosition(position);
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        checkPosition(position);
        // A fresh view is inflated for every row, and convertView is not reused.
        return bindItemView(inflateItemView(), position);
    }

    // Checks to make sure the position is within the collection range
    private void checkPosition(int position) {
        // Only positions past the last index are rejected; with 3 accounts, for example, 3 throws
        // and 2 passes.
        if (position > (accounts.size() - 1)) {
            throw new RuntimeException(position + " is outsize that account arr!");
        }
    }

    private View bindItemView(View view, int position) {
        TextView text = (TextView)view.findViewById(R.id.im_signout_account_list_item_text);
        ImageView icon = (ImageView)view.findViewById(R.id.im_signout_account_list_item_icon);
        CheckBox checkbox =
            (CheckBox)view.findViewById(R.id.im_signout_account_list_item_checkbox);
        // The state is set while the fresh box has no listener, so binding fires no change
        // callback.
        checkbox.setChecked(checkedStates[position]);
        // The tag carries the row index to setItemChecked whenever this box changes.
        checkbox.setTag(new Integer(position));

        // With a single account, row 0 is an ordinary row that shows its provider icon.
        if ((position == 0) && (accounts.size() > 1)) {
            icon.setVisibility(View.GONE);
            checkbox.setOnCheckedChangeListener(new AllCheckedListener(this, this));
        } else {
            // set listener
            checkbox.setOnCheckedChangeListener(oneCheckedListener);
            // set icon
            String providerId = ((AccountItem)accounts.get(position)).getProviderId();
            icon.setImageResource(iconResolver.getProviderIcon(providerId));
        }
        // Set the account label
        text.setText(((AccountItem)accounts.get(position)).getDisplayName());
        view.setOnClickListener(new CheckBoxToggleListener(this, checkbox));
        return view;
    }

    private View inflateItemView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent view.
        return inflater.inflate(R.layout.im_signout_account_list_item, null);
    }

    void setItemChecked(View cb, boolean isChecked) {
        Integer tag = (Integer)cb.getTag();
        if (tag.intValue() >= 0)
            checkedStates[tag.intValue()] = isChecked;
    }

    void setAllChecked(boolean isChecked) {
        // Starts at 1, so the all-row's own state is left to the caller.
        for (int i = 1; i < checkedStates.length; i++) {
            checkedStates[i] = isChecked;
        }
    }

    void setChecked(int position, boolean isChecked) {
        checkPosition(position);
        checkedStates[position] = isChecked;
    }

    /**
     * Returns true for an empty range, for example when pos equals the array length.
     */
    final boolean areAllCheckedFrom(int pos) {
        for (int i = pos; i < checkedStates.length; i++) {
            if (!checkedStates[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isChecked(int position) {
        checkPosition(position);
        return checkedStates[position];
    }

    public static final class OneCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {

        final PauseAccountListAdapter adapter;

        public OneCheckedListener(PauseAccountListAdapter adapter, PauseAccountListAdapter handler) {
            this.adapter = adapter;
            owner = handler;
        }
        private PauseAccountListAdapter owner;

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag set in bindItemView selects the slot that gets updated.
            owner.setItemChecked(buttonView, isChecked);

            if (owner.getCount() > 1) {
                // then update the all-checkbox
                if (owner.areAllCheckedFrom(1)) {
                    owner.setChecked(0, true);
                } else {
                    owner.setChecked(0, false);
                }
                // The redraw rebuilds every row from checkedStates, so row 0's box shows the new
                // all-state.
                owner.notifyDataSetChanged();
            }
        }
    }

    public static final class AllCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {

        final PauseAccountListAdapter adapter;

        public AllCheckedListener(PauseAccountListAdapter adapter, PauseAccountListAdapter handler) {
            this.adapter = adapter;
            owner = handler;
        }
        private PauseAccountListAdapter owner;

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Row 0's tag is 0, so this records the all-row itself before its state is copied to
            // rows 1 and up.
            owner.setItemChecked(buttonView, isChecked);
            // check or uncheck the other checkboxes
            owner.setAllChecked(isChecked);
            owner.notifyDataSetChanged();
        }
    }
}
