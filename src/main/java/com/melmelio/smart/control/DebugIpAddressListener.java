/*
 * Shows a dialog for editing the "target" key of the "awlogd" section in an INI file kept in the
 * app's private files directory. On click it loads the file with ini4j, prefills the text field
 * with the current target and gives the loaded Wini and the field to SetEnvClickListener, which
 * writes the change. An IOException only prints a stack trace, and no dialog is shown.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

class DebugIpAddressListener implements View.OnClickListener {
  final SmartControlActivity activity;
  DebugIpAddressListener(SmartControlActivity a){
    activity = a;
  }
  @Override
  public void onClick(View v){
    File internalDir = activity.getFilesDir();
    File iniFile  = new File( internalDir, "_awLog.com.chacon.mychacon.ini");
    try {
      // Makes sure the file exists before Wini reads it; an existing file is left untouched.
      iniFile.createNewFile();

      Wini wini = new Wini(iniFile);
      String ipstring = wini.get("awlogd", "target");

      View inflate = View.inflate(activity, R.layout.dialog_edit_text, null);
      EditText editIpAddr = (EditText) inflate.findViewById(R.id.edit_text);
      if( ipstring != null) {
        editIpAddr.append( ipstring);
      }

      new AlertDialog.Builder(activity)
          .setView(inflate)
          .setTitle("Debug IP Address")
          .setMessage("Enter IP Address to Debug:")
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton("Set Env", new SetEnvClickListener(this, editIpAddr, wini))
          .setCancelable(false)
          .show();
    }catch( IOException eIO){
        eIO.printStackTrace();
    }
  }
}
