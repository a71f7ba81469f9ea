/*
 * Writes the dialog text into the Wini that DebugIpAddressListener loaded, or removes the "awlogd"
 * target key when the field is empty, and stores the file in both cases; an IOException is only
 * printed.
 */
package com.melmelio.smart.control;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.IOException;

import org.ini4j.Wini;

class SetEnvClickListener implements DialogInterface.OnClickListener {
  final EditText editIpAddr;
  final Wini winiFile;
  final DebugIpAddressListener owner;
  SetEnvClickListener(DebugIpAddressListener o, EditText text, Wini wini){
    owner = o;
    editIpAddr = text;
    winiFile = wini;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
        // Only a fully empty field clears the key; whitespace alone counts as a value and is
        // stored.
        if ((!editIpAddr.getText().toString().isEmpty())) {
            winiFile.put("awlogd", "target", editIpAddr.getText());
            winiFile.store();
        } else {
            winiFile.remove("awlogd", "target");
            winiFile.store();
        }
    }catch(IOException e){
        e.printStackTrace();
    }
  }
}
