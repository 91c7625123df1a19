/*
 * Saves the edited nickname when it passes validation, then hides the keyboard for the stored view
 * and closes the screen.
 */
package com.pelvitec.Z7.app;

import android.view.View;

// --------------------------------------------------------------------------
class SaveAccountClickListener implements View.OnClickListener 
{
    SaveAccountClickListener( AccountInformationActivity _activity, View _view)
    {
        activity = _activity;
        view = _view;
    }

    
    // OnClickListener
    public void onClick( View v) 
    {
        // On failure, validate has already shown an error dialog, and the screen stays open for
        // correction.
        if ( activity.nicknameEditor.validate())
        {                
            activity.saveNickname( activity.nicknameEditor.getNickname());
            activity.hideKeyboard( view);            
            activity.finish();
        }
    }
    
    final AccountInformationActivity activity;
    final View view;
}
