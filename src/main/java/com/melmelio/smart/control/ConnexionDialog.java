/*
 * Progress dialog that shows a message and stretches its window to full width. When built with
 * cancelOnTouchOutside true, it closes on a touch and shows a tap-to-cancel hint. Otherwise the
 * hint is hidden and touches are passed on.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class ConnexionDialog extends Dialog
{
	public static int LAYOUT_ID = R.layout.dialog_connexion_progress;
    TextView popupMessageTextView;
    TextView tapToCancelTextView;
    String popMessage;
    boolean cancelOnTouchOutside;
    /**
     * With this constructor popMessage stays null and the flag stays false, so the text view
     * starts with no text and the hint is hidden.
     */
    public ConnexionDialog(Context context)
    {
        super(context);
    }

    public ConnexionDialog(Context context, String popMessage, boolean cancelOnTouchOutside)
    {
        super(context);
        this.popMessage = popMessage;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Despite the flag's name, any touch cancels, inside the dialog or outside it. cancel()
        // runs the cancel listener before the dialog is dismissed.
        if (cancelOnTouchOutside)
        {
            this.cancel();
            this.dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_ID);
        popupMessageTextView = ((TextView) findViewById(R.id.pop_message));
        popupMessageTextView.setText(popMessage);

        tapToCancelTextView = ((TextView) findViewById(R.id.tap_to_cancel_message));
        if (!cancelOnTouchOutside)
        {
            tapToCancelTextView.setVisibility(View.GONE);
        }

        // getAttributes returns the window's WindowManager.LayoutParams, and setting it back
        // applies the MATCH_PARENT width.
        ViewGroup.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) lp);
    }

    /**
     * Valid only after onCreate has run, which happens on show(). Before that,
     * popupMessageTextView is null.
     */
    public void setMessage(String message)
    {
        popupMessageTextView.setText(message);
    }
}
