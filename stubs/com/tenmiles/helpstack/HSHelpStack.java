/*
 * Keeps one shared instance whose gear fetches the help articles and sends support requests, so
 * setGear has to come before showHelp. showHelp loads the articles on a background thread, then on
 * the main thread lists their titles, each opening its body, with a button to a request form.
 * inBackground turns any exception into a null result, which both callers read as failure.
 */
package com.tenmiles.helpstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Stand-in for HelpStack's HSHelpStack (the in-app help desk). showHelp() lists the help desk's
 * articles, fetched through the gear, and lets the user send a request to support (a subject and
 * a message), which the gear sends with the signed-in user's details.
 */
public class HSHelpStack {

    private static HSHelpStack instance;

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private HSGear gear;

    private HSHelpStack() {
    }

    public static synchronized HSHelpStack getInstance(Context context) {
        if (instance == null) {
            instance = new HSHelpStack();
        }
        return instance;
    }

    public void setGear(HSGear gear) {
        this.gear = gear;
    }

    public HSGear getGear() {
        return gear;
    }

    public void showHelp(final Activity activity) {
        inBackground(gear::articles, articles -> {
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder help = new AlertDialog.Builder(activity)
                    .setTitle("Help")
                    .setPositiveButton("Contact support", (dialog, which) -> showRequest(activity))
                    .setNegativeButton("Close", null);
            if (articles == null) {
                help.setMessage("The help articles could not be loaded.");
            } else {
                String[] titles = new String[articles.length()];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = articles.optJSONObject(i).optString("title");
                }
                help.setItems(titles, (dialog, which) -> {
                    JSONObject article = articles.optJSONObject(which);
                    new AlertDialog.Builder(activity)
                            .setTitle(article.optString("title"))
                            .setMessage(article.optString("body"))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
            }
            help.show();
        });
    }

    /** The request form; an empty message is refused, a failed sending keeps the form open. */
    private void showRequest(final Activity activity) {
        final EditText subject = new EditText(activity);
        subject.setId(android.R.id.text1);
        subject.setHint("Subject");
        final EditText message = new EditText(activity);
        message.setId(android.R.id.text2);
        message.setHint("Message");
        message.setMinLines(3);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(subject);
        form.addView(message);
        final AlertDialog request = new AlertDialog.Builder(activity)
                .setTitle("Contact support")
                .setView(form)
                .setPositiveButton("Send", null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        request.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (message.getText().toString().trim().isEmpty()) {
                message.setError("Please write your message.");
                return;
            }
            inBackground(() -> {
                gear.send(subject.getText().toString(), message.getText().toString());
                return true;
            }, sent -> {
                Toast.makeText(activity, sent == null ? "Your request could not be sent." : "Your request has been sent.",
                        Toast.LENGTH_LONG).show();
                if (sent != null) {
                    request.dismiss();
                }
            });
        });
    }

    /** Runs work away from the main thread, then done on it with the result, or null if it failed. */
    private <T> void inBackground(final Callable<T> work, final Consumer<T> done) {
        new Thread(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = null;
            }
            final T finalResult = result;
            mainThread.post(() -> done.accept(finalResult));
        }).start();
    }
}
