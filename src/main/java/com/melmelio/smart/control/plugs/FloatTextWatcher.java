/*
 * Enables an OK button only while the watched text parses as a float, rechecking after every edit.
 */
package com.melmelio.smart.control.plugs;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.melmelio.smart.control.common.Log;

public class FloatTextWatcher implements TextWatcher {

    Button okButton;

    FloatTextWatcher(Button okButton){
        super();
        this.okButton = okButton;
    }

    public void afterTextChanged(Editable s){
        // Commas become dots first, so 3,5 parses as 3.5; empty or other text throws, is logged
        // and disables the button.
        String textFromEditView = s.toString().replace(',','.');
        try{
            Float.parseFloat(textFromEditView);
            okButton.setEnabled(true);
        }catch(NumberFormatException nfe){
            Log.e(this.getClass().getName(), "FloatTextWatcher.afterTextChanged() : "+"textFromEditView = "+textFromEditView);
            okButton.setEnabled(false);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after){
        return;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count){
        return;
    }
}
