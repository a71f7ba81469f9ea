/*
 * Shows a dialog with no title and a transparent background that holds a single volume image.
 * Tapping outside the dialog does not close it. setVolume picks one of six progress drawables from
 * the tens digit of the level, or hides the image.
 */
package com.melmelio.smart.control.camera.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melmelio.smart.control.R;

public class SpeechDialog extends Dialog {

    private ImageView imgVolume;

    public SpeechDialog(Context context) {
        super(context, R.style.dialog_speech_theme);
        View speechLayout = LayoutInflater.from(context).inflate(R.layout.dlg_speech, null);
        imgVolume = speechLayout.findViewById(R.id.speech_volume);

        // A ColorDrawable with color 0 is fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(false);
        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(speechLayout);
    }

    public void setVolume(int volumeLevel) {
        imgVolume.setVisibility(View.VISIBLE);
        // Integer division keeps the tens digit. For example, 57 / 10 = 5 selects
        // speech_progress_4, values 0 to 9 hide the image, and 90 and above fall to
        // speech_progress_6.
        int level = volumeLevel / 10;

        switch (level) {
            case 0:
                imgVolume.setVisibility(View.INVISIBLE);
                break;
            case 1:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_1);
                break;
            case 2:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_2);
                break;
            case 3:
            case 4:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_3);
                break;
            case 5:
            case 6:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_4);
                break;
            case 7:
            case 8:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_5);
                break;
            default:
                imgVolume.setBackgroundResource(R.drawable.speech_progress_6);
                break;
        }
    }

}
