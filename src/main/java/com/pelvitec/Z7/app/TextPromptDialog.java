/*
 * Single-line text prompt the file browser uses to name a new file or folder. The type string
 * picks the hint, and for "file" the field is also pre-filled with the activity's dialogName. One
 * click listener serves the OK button, the cancel button and the back key, telling them apart by
 * view id. The typed text, hint and type are saved into, and restored from, the dialog's instance
 * state bundle.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;

class TextPromptDialog
    extends Dialog
{
  public TextPromptDialog (FileBrowserActivity activity,
                           Context context,
                           String type,
                           View.OnClickListener listener)
  {
    super (context);
    this.activity = activity;
    this.type = type;
    this.clickListener = listener;
  }

  
  /**
   * @see android.app.Dialog#onCreate(Bundle)
   */
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    // Stretches the dialog across the screen width while its height follows the content.
    getWindow ().setLayout (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setContentView (R.layout.text_prompt_dialog);
    EditText input = (EditText)findViewById (R.id.text_input);
    if (this.type.equals ("file")) 
    {
      input.setHint (R.string.new_file_name);
      input.setText (this.activity.dialogName);
    }
    else if (this.type.equals ("folder")) 
    {
      input.setHint (R.string.new_folder_name);
    }
    input.setInputType (InputType.TYPE_CLASS_TEXT);

    Button okButton = (Button)findViewById (R.id.ok_button);
    okButton.setOnClickListener (this.clickListener);

    Button cancelButton = (Button)findViewById (R.id.cancel_button);
    cancelButton.setOnClickListener (this.clickListener);

    // OK starts disabled when the field is empty, and enabled when a file name was pre-filled.
    okButton.setEnabled (input.getText ().length () > 0);
    TextInputValidator.watch (okButton, new TextView[] { input });

    super.onCreate (savedInstanceState);
  }

  
  /**
   * @see android.app.Dialog#onRestoreInstanceState(Bundle)
   */
  @Override
  public void onRestoreInstanceState (Bundle savedInstanceState)
  {
    super.onRestoreInstanceState (savedInstanceState);
    restoreState (getContext (), savedInstanceState);
  }

  
  /**
   * @see android.app.Dialog#onSaveInstanceState()
   */
  @Override
  public Bundle onSaveInstanceState ()
  {
    Bundle bundle = super.onSaveInstanceState ();
    bundle.putAll (createStateBundle ());

    return bundle;
  }

  
  @Override
  public void onBackPressed ()
  {
    // Back is routed to the click listener as a cancel-button click, so it takes the same path as
    // pressing cancel.
    this.clickListener.onClick (findViewById (R.id.cancel_button));
  }

  
  private Bundle createStateBundle ()
  {
    Bundle bundle = new Bundle ();
    bundle.putString ("dialog_text", ((EditText)findViewById (R.id.text_input)).getText ().toString ());
    CharSequence hint = ((EditText)findViewById (R.id.text_input)).getHint ();
    // A missing hint is stored as null rather than as the text "null".
    bundle.putString ("dialog_hint", hint == null ? null : hint.toString ());
    bundle.putString ("dialog_type", this.type);

    return bundle;
  }

  
  /**
   * Text, hint and type are read back under the same keys that createStateBundle writes, so the
   * two methods must be changed together.
   */
  private void restoreState (Context context, Bundle state)
  {
    ((EditText)findViewById (R.id.text_input)).setText (state.getString ("dialog_text"));
    ((EditText)findViewById (R.id.text_input)).setHint (state.getString ("dialog_hint"));
    this.type = state.getString ("dialog_type");
  }

  
  final FileBrowserActivity activity;
  private View.OnClickListener clickListener;
  private String type;
}
