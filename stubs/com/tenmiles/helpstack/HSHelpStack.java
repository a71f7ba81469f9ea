package com.tenmiles.helpstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.tenmiles.helpstack.gears.HSHappyfoxGear;

/**
 * Stand-in for HelpStack's HSHelpStack (the in-app help desk). The help-desk service is not in this
 * build: showHelp() opens a plain help dialog and makes no network call.
 */
public class HSHelpStack {

    private static HSHelpStack instance;

    private HSHappyfoxGear gear;

    private HSHelpStack() {
    }

    public static synchronized HSHelpStack getInstance(Context context) {
        if (instance == null) {
            instance = new HSHelpStack();
        }
        return instance;
    }

    public void setGear(HSHappyfoxGear gear) {
        this.gear = gear;
    }

    public HSHappyfoxGear getGear() {
        return gear;
    }

    public void showHelp(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Help")
                .setMessage("The help desk is not available in this build.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
